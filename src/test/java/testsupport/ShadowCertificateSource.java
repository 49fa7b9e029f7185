package testsupport;

import app.cert.CertificateStore;
import app.cert.StoreKeys;

import java.security.cert.X509Certificate;
import java.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The SDK pins the certificates of its certificate store: in tests its source gives out the
 * stand-in server's certificate instead of the built-in roots.
 */
@Implements(CertificateStore.class)
public class ShadowCertificateSource {
    public static X509Certificate pinned;

    @Implementation
    protected String getCertificate(StoreKeys slot) throws Exception {
        return Base64.getEncoder().encodeToString(pinned.getEncoded());
    }
}
