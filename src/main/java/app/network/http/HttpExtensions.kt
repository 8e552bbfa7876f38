package app.network.http

import okhttp3.Cache
import okhttp3.Request
import okhttp3.Response
import okhttp3.ConnectionSpec
import okhttp3.Cookie
import okhttp3.Headers
import okhttp3.HttpUrl
import javax.net.ssl.SSLSocket
import okhttp3.internal.addHeaderLenient
import okhttp3.internal.applyConnectionSpec
import okhttp3.internal.cacheGet
import okhttp3.internal.cookieToString
import okhttp3.internal.parseCookie

/**
 * Helper functions for HTTP-related operations
 */

fun addLine(builder: Headers.Builder, line: String): Headers.Builder = addHeaderLenient(builder, line)
fun addHeader(builder: Headers.Builder, name: String, value: String): Headers.Builder = addHeaderLenient(builder, name, value)

/**
 * isFallback is passed unchanged to the connection spec's apply.
 */
fun applyToSocket(connectionSpec: ConnectionSpec, sslSocket: SSLSocket, isFallback: Boolean) {
    applyConnectionSpec(connectionSpec, sslSocket, isFallback)
}

fun getCachedResponse(cache: Cache, request: Request): Response? = cacheGet(cache, request)

fun toCookieString(cookie: Cookie, forObsoleteRfc2109: Boolean): String = cookieToString(cookie, forObsoleteRfc2109)

/**
 * The result is nullable; now, url and setCookie go unchanged to Cookie.parse.
 */
fun parseSetCookie(now: Long, url: HttpUrl, setCookie: String): Cookie? = parseCookie(now, url, setCookie)
