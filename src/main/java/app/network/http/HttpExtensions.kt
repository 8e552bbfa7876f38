package app.network.http

import okhttp3.Cache
import okhttp3.Request
import okhttp3.Response
import okhttp3.ConnectionSpec
import okhttp3.Cookie
import okhttp3.Headers
import okhttp3.HttpUrl
import javax.net.ssl.SSLSocket

/**
 * Helper functions for HTTP-related operations
 */

fun addLine(builder: Headers.Builder, line: String): Headers.Builder = builder.addLenient(line)
fun addHeader(builder: Headers.Builder, name: String, value: String): Headers.Builder = builder.addLenient(name, value)

/**
 * isFallback is passed unchanged to the connection spec's apply.
 */
fun applyToSocket(connectionSpec: ConnectionSpec, sslSocket: SSLSocket, isFallback: Boolean) {
    connectionSpec.apply(sslSocket, isFallback)
}

fun getCachedResponse(cache: Cache, request: Request): Response? = cache.get(request)

fun toCookieString(cookie: Cookie, forObsoleteRfc2109: Boolean): String = cookie.toString(forObsoleteRfc2109)

/**
 * The result is nullable; now, url and setCookie go unchanged to Cookie.parse.
 */
fun parseSetCookie(now: Long, url: HttpUrl, setCookie: String): Cookie? = Cookie.parse(now, url, setCookie)
