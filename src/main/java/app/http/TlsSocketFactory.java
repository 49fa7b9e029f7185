/*
 * Both constructors go through initContext, which builds a fresh TLS SSLContext. Each createSocket
 * overload asks that context's socket factory for a socket and passes it through configureSocket
 * before returning it. The protocol and cipher filters are applied per socket, so the two
 * cipher-suite getters report the context's lists unfiltered. HttpConnector uses one instance for
 * all its connections, either the default one or one built from custom trust managers.
 */
package app.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * An SSLSocketFactory that delegates to a TLS SSLContext. Every socket it creates enables the
 * supported protocols from TLS 1.2 on and the platform's default cipher suites except
 * TLS_FALLBACK_SCSV.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Set by whichever constructor runs, and read by every other method.
     */
    private SSLContext sslContext;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        this.initContext(null, null, null);
    }

    /**
     * Sockets that are not SSLSocket pass through unchanged. If the supported protocols are TLSv1,
     * TLSv1.1, TLSv1.2 and TLSv1.3, only the last two stay enabled, and a platform without either
     * gets an empty list.
     */
    private Socket configureSocket(Socket s) {
        if (s instanceof SSLSocket) {
            SSLSocket ss = (SSLSocket) s;
            // Make sure to enable all supported TLS protocols from TLS 1.2 on
            ss.setEnabledProtocols(Arrays.stream(ss.getSupportedProtocols())
                    .filter(p -> isCurrentProtocol(p)).toArray(String[]::new));
            // Filter out fallback cipher suites; the defaults hold no null, anonymous or export suite
            String[] limitedCipherSuites = Arrays.stream(ss.getEnabledCipherSuites())
                    .filter(cs -> isNotFallbackCipher(cs)).toArray(String[]::new);
            // The filter starts from the already enabled suites, not the supported ones, so it
            // only removes the fallback signaling value and adds nothing.
            ss.setEnabledCipherSuites(limitedCipherSuites);
        }

        return s;
    }

    private void initContext(KeyManager[] kms, TrustManager[] tms, SecureRandom sr)
            throws KeyManagementException, NoSuchAlgorithmException {
        this.sslContext = SSLContext.getInstance("TLS");
        // SSLContext.init treats null key managers, trust managers or random source as a request
        // for the installed defaults.
        sslContext.init(kms, tms, sr);
    }

    private static boolean isCurrentProtocol(String protocol) {
        // Only exact matches pass, so names such as TLSv1.1 or SSLv3 are dropped.
        return protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3");
    }

    private static boolean isNotFallbackCipher(String cs) {
        return !cs.equals("TLS_FALLBACK_SCSV");
    }

    public TlsSocketFactory(KeyManager[] kms,
                            TrustManager[] tms,
                            SecureRandom sr)
            throws KeyManagementException, NoSuchAlgorithmException {
        this.initContext(kms, tms, sr);
    }

    @Override
    public Socket createSocket(String host,
                               int port,
                               InetAddress localHost,
                               int localPort) throws IOException {
        return configureSocket(sslContext.getSocketFactory()
                .createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configureSocket(this.sslContext.getSocketFactory()
                .createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configureSocket(this.sslContext.getSocketFactory()
                .createSocket(address, port, localAddress, localPort));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return sslContext.getSocketFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslContext.getSocketFactory().getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s,
                               String host,
                               int port,
                               boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, such as a proxy tunnel, and autoClose
        // decides whether closing the TLS socket also closes s.
        return configureSocket(this.sslContext.getSocketFactory()
                .createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return configureSocket(this.sslContext.getSocketFactory()
                .createSocket(host, port));
    }
}
