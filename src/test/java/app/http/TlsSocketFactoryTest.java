/*
 * Checks the TLS sockets that TlsSocketFactory creates on the JVM's default provider. A loopback
 * server socket gives createSocket something to connect to. No handshake takes place: only the
 * enabled protocol and cipher suite lists are inspected.
 */
package app.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLSocket;

import org.junit.Test;

/**
 * The sockets the backend client connects with, on the JVM's own TLS provider, which supports
 * legacy protocols and weak suites besides the current ones.
 */
public class TlsSocketFactoryTest {

    @Test
    public void socketsOfferNoLegacyProtocolAndNoNullAnonymousOrExportSuite() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port; the server never accepts, since the connection
        // only has to exist.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             SSLSocket socket = (SSLSocket) new TlsSocketFactory().createSocket(loopback, server.getLocalPort())) {
            for (String protocol : socket.getEnabledProtocols()) {
                // Only TLSv1.2 and TLSv1.3 may be enabled.
                assertTrue(protocol, protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3"));
            }
            for (String suite : socket.getEnabledCipherSuites()) {
                // Any suite with a NULL, anon or EXPORT segment fails, for example
                // TLS_DH_anon_WITH_AES_128_CBC_SHA.
                assertFalse(suite, suite.matches(".*_(NULL|anon|EXPORT)_.*"));
            }
        }
    }
}
