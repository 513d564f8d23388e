/*
 * Wraps another SSLSocketFactory and limits each socket it makes to TLSv1.2 and TLSv1.1. Every
 * createSocket overload delegates to the wrapped factory and passes the result through
 * restrictProtocols. Cipher-suite queries are forwarded unchanged.
 */
package unnamed

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class Tls12SocketFactory(private val wrappedSSLSocketFactory: SSLSocketFactory) : SSLSocketFactory() {

    // Leaves only TLSv1.2 and TLSv1.1 enabled among the protocols the socket supports
    private fun restrictProtocols(socket: Socket): Socket {
        // A socket that is not an SSLSocket passes through unchanged.
        if (socket is SSLSocket) {
            val allowedProtocols = socket.supportedProtocols.toMutableList()
            // Intersecting with supportedProtocols keeps only the versions this socket can use. If
            // it supports neither version, the enabled list becomes empty.
            allowedProtocols.retainAll(listOf("TLSv1.2", "TLSv1.1"))
            socket.enabledProtocols = allowedProtocols.toTypedArray()
        }

        return socket
    }

    /**
     * Returns an unconnected socket, already restricted before the caller connects it.
     */
    override fun createSocket(): Socket {
        val socket = wrappedSSLSocketFactory.createSocket()
        return restrictProtocols(socket)
    }

    override fun getDefaultCipherSuites(): Array<String> = wrappedSSLSocketFactory.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = wrappedSSLSocketFactory.supportedCipherSuites

    /**
     * Layers TLS over the existing socket s. autoClose decides whether closing the TLS socket also
     * closes s.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        val socket = wrappedSSLSocketFactory.createSocket(s, host, port, autoClose)
        return restrictProtocols(socket)
    }

    override fun createSocket(host: String, port: Int): Socket {
        val socket = wrappedSSLSocketFactory.createSocket(host, port)
        return restrictProtocols(socket)
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        val socket = wrappedSSLSocketFactory.createSocket(host, port, localHost, localPort)
        return restrictProtocols(socket)
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        val socket = wrappedSSLSocketFactory.createSocket(host, port)
        return restrictProtocols(socket)
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val socket = wrappedSSLSocketFactory.createSocket(address, port, localAddress, localPort)
        return restrictProtocols(socket)
    }


}
