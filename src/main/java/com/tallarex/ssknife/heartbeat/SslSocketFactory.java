/*
 * Wraps the socket factory of a TLS SSLContext and forwards each abstract SSLSocketFactory method
 * to it unchanged, so code that needs an SSLSocketFactory subclass gets the platform's TLS sockets
 * and default cipher suites. The wrapped factory is built once, in the constructor, and is only
 * read afterwards.
 */
package com.tallarex.ssknife.heartbeat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for the update download: a TLS context with the platform's default key and trust
 * managers, so the server is checked against the trust store.
 */
public class SslSocketFactory extends SSLSocketFactory {
    /**
     * Set only by the constructor and read by every override, so an instance works only if
     * construction succeeded.
     */
    private SSLSocketFactory factory;

    public SslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null for all three arguments also picks the default random source; init has to run
        // before getSocketFactory, which throws IllegalStateException on an uninitialized context.
        sslContext.init(null, null, null);
        factory = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over the already connected socket s; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
