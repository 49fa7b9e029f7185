/*
 * A Robolectric shadow of CertificateStore. getCertificate ignores the slot and always returns the
 * pinned certificate, DER-encoded in Base64. trust sets that pin and installs a process-wide
 * default HTTPS factory that trusts only the given certificate.
 */
package testsupport;

import app.cert.CertificateStore;
import app.cert.StoreKeys;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The SDK pins the certificates of its certificate store: in tests its source gives out the
 * stand-in server's certificate instead of the built-in roots.
 */
@Implements(CertificateStore.class)
public class ShadowCertificateSource {
    /**
     * Shared by trust and every shadow instance; it stays null until trust runs, and
     * getCertificate throws a NullPointerException before then.
     */
    public static X509Certificate pinned;

    @Implementation
    protected String getCertificate(StoreKeys slot) throws Exception {
        return Base64.getEncoder().encodeToString(pinned.getEncoded());
    }

    /**
     * Pins the stand-in's certificate for the SDK and trusts it for the app server's calls, as a
     * trust store holding it would; returns the socket factory to put back afterwards.
     */
    public static SSLSocketFactory trust(X509Certificate certificate) throws Exception {
        pinned = certificate;
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("stand-in", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        // The previous factory is read before it is replaced, so the caller can restore it.
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return previous;
    }
}
