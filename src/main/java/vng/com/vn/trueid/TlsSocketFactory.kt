/*
 * Provides an SSLSocketFactory that builds its own TLS context from the platform's default trust
 * managers and wraps that context's factory. Every createSocket overload passes straight through
 * to the wrapped factory. Each resulting SSL socket is then limited to TLS 1.1 and 1.2. The
 * constructor has to load the trust managers before it creates the context. getTrustManager
 * exposes the single X509 manager that the context uses.
 */
package vng.com.vn.trueid

import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class TlsSocketFactory : SSLSocketFactory() {
    @JvmField
    val delegate: SSLSocketFactory
    /**
     * Set only by initTrustManagers. Reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var trustManagers: Array<TrustManager>

    override fun createSocket(): Socket? = enableTls(delegate.createSocket())

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    /**
     * Layers TLS over the existing socket s. When autoClose is true, closing the new socket also
     * closes s.
     */
    override fun createSocket(
        s: Socket?, host: String?, port: Int, autoClose: Boolean
    ): Socket? = enableTls(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String?, port: Int): Socket? =
        enableTls(delegate.createSocket(host, port))

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket? =
        enableTls(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress?, port: Int): Socket? =
        enableTls(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket? =
        enableTls(delegate.createSocket(address, port, localAddress, localPort))

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    /**
     * Trust managers must be loaded before sslContext.init reads them. Passing null key managers
     * means no client certificate is offered, and passing null randomness uses the default source.
     */
    init {
        initTrustManagers()
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustManagers, null)
        delegate = sslContext.socketFactory
    }

    fun getTrustManager(): X509TrustManager {
        // The cast holds because initTrustManagers throws unless it finds exactly one
        // X509TrustManager.
        return trustManagers[0] as X509TrustManager
    }

    fun initTrustManagers() {
        val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
        val tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
        // A null KeyStore makes the factory fall back to the system's default trust store.
        tmf.init(null as KeyStore?)
        val trustManagers = tmf.trustManagers
        // Any result other than exactly one X509TrustManager, for example two managers, throws and
        // so stops construction.
        if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
            throw IllegalStateException("Unexpected default trust managers:" + trustManagers.contentToString())
        } else {
            this.trustManagers = trustManagers
        }
    }

    fun enableTls(socket: Socket?): Socket? {
        // Null sockets and non-SSL sockets are returned unchanged.
        if (socket is SSLSocket) {
            // This replaces the whole enabled list, so protocols outside these two stay off. If
            // the platform does not support either one, the call throws IllegalArgumentException.
            socket.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
        }
        return socket
    }
}
