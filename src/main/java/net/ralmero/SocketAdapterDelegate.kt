/*
 * Wraps a factory so that the real adapter is built only when a socket the factory accepts is
 * first seen, and that one adapter is then reused for every later socket. Protocol configuration
 * and selection go through it, while trust-manager calls use the interface defaults.
 */
package net.ralmero

import okhttp3.Protocol
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Lazily delegates to a SocketAdapter created by the factory for the first matching socket.
 */
class SocketAdapterDelegate(private val factory: SocketAdapterFactory):SocketAdapter {

    /**
     * Stays null until getDelegate sees a matching socket, and after that it is never replaced.
     */
    private var delegate:SocketAdapter? = null

    override fun isSupported(sslSocket: SSLSocket): Boolean = factory.matchesSocket(sslSocket)

    override fun isAlpnSupported(): Boolean = true

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? = getDelegate(sslSocket)?.getSelectedProtocol(sslSocket)

    override fun getTrustManager(sslSocketFactory: SSLSocketFactory): X509TrustManager?  =
            SocketAdapter.SocketAdapterDefaults.defaultGetTrustManager(this,sslSocketFactory)

    override fun isTrustManagerSupported(sslSocketFactory: SSLSocketFactory): Boolean  =
            SocketAdapter.SocketAdapterDefaults.defaultIsTrustManagerSupported(this,sslSocketFactory)

    override fun configureProtocols(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        (getDelegate(sslSocket))?.configureProtocols(sslSocket,hostname,protocols)
    }

    /**
     * Synchronized so that concurrent first calls create the delegate only once. Before any match,
     * a socket that does not match yields null, so configureProtocols does nothing and
     * getSelectedProtocol returns null.
     */
    @Synchronized
    fun getDelegate(socket: SSLSocket):SocketAdapter? {
        //check if delegate is null and try to lazily assign
        if(delegate == null && factory.matchesSocket(socket))
            delegate = factory.createDelegate(socket)

        return  delegate
    }

    interface SocketAdapterFactory {
        fun matchesSocket(sslSocket: SSLSocket): Boolean
        fun createDelegate(sslSocket: SSLSocket): SocketAdapter
    }

}
