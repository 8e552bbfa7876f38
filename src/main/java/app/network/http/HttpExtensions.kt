package app.network.http

import ih.c_2
import ih.d0_2
import ih.f0_2
import ih.l_2
import ih.m_2
import ih.u_2
import ih.v_2
import javax.net.ssl.SSLSocket

/**
 * Helper functions for HTTP-related operations
 */

fun addLine(builder: u_2.a_2, line: String): u_2.a_2 = builder.f(line)
fun addHeader(builder: u_2.a_2, name: String, value: String): u_2.a_2 = builder.g(name, value)

/**
 * isFallback is passed unchanged to the connection spec's f.
 */
fun applyToSocket(connectionSpec: l_2, sslSocket: SSLSocket, isFallback: Boolean) {
    connectionSpec.f(sslSocket, isFallback)
}

fun getCachedResponse(cache: c_2, request: d0_2): f0_2? = cache.m(request)

fun toCookieString(cookie: m_2, forObsoleteRfc2109: Boolean): String = cookie.y(forObsoleteRfc2109)

/**
 * The result is nullable; now, url and setCookie go unchanged to m_2.n.f.
 */
fun parseSetCookie(now: Long, url: v_2, setCookie: String): m_2? = m_2.n.f(now, url, setCookie)
