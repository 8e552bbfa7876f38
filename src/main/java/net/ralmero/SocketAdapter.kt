/*
 * Declares the TLS operations an adapter performs on OkHttp sockets. These cover checking whether
 * it handles a given socket, applying a protocol list, reading the ALPN-selected protocol and
 * looking up the trust manager.
 */
package net.ralmero

import okhttp3.Protocol
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * A generic TLS socket strategy for interacting with sockets.
 */
interface SocketAdapter {

    /**
     * These are shared fallbacks for implementations that cannot reach a trust manager: whatever
     * adapter or factory is passed, they report it as unsupported and return no trust manager.
     */
    object SocketAdapterDefaults {
        fun defaultIsTrustManagerSupported(
            socketAdapter: SocketAdapter,
            sslSocketFactory: SSLSocketFactory
        ): Boolean {
            return false
        }

        fun defaultGetTrustManager(
            socketAdapter: SocketAdapter,
            sslSocketFactory: SSLSocketFactory
        ): X509TrustManager? {
            return null
        }
    }

    fun isSupported(sslSocket:SSLSocket):Boolean

    fun isAlpnSupported():Boolean

    fun getSelectedProtocol(sslSocket: SSLSocket):String?

    fun getTrustManager(sslSocketFactory: SSLSocketFactory): X509TrustManager?

    fun isTrustManagerSupported(sslSocketFactory: SSLSocketFactory): Boolean

    fun configureProtocols(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>)

}
