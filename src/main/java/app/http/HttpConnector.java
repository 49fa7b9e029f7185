/*
 * Holds the connection settings for one backend (base URL, optional basic-auth credentials, trust
 * configuration and SDK version) and builds a TLS socket factory from them in the constructor.
 * openConnection hands out HTTPS connections with fixed timeouts and that factory, and the sender
 * decorates them through addAuthHeader and addUserAgent. postJson creates a new JsonRequestSender
 * per call. The sender works on a background thread and posts to the main looper, and postResult
 * then posts the result again to this connector's handler before the listener runs.
 */
package app.http;

import error.ErrorDetails;
import common.ErrorInfo;

import app.model.ResultCode;

import reader.ReaderException;

import response.ResponseListener;

import android.os.Handler;
import android.util.Base64;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class HttpConnector {

    private final Handler handler;

    /**
     * Base64 of user:password. It is assigned only when both are non-empty; otherwise it stays
     * null and no Authorization header is sent.
     */
    private String credentials;

    /**
     * openConnection rebuilds the factory if this is still null.
     */
    private TlsSocketFactory socketFactory = null;

    private boolean authEnabled = false;

    private final boolean customTrust;

    private final Certificate[] certificates;

    private final String baseUrl;

    private final String sdkVersion;

    public HttpConnector(
            Handler handler,
            String baseUrl,
            String user,
            String password,
            boolean customTrust,
            Certificate[] certificates,
            String sdkVersion) throws ReaderException {
        this.handler = handler;
        this.baseUrl = baseUrl;
        this.sdkVersion = sdkVersion;
        this.customTrust = customTrust;
        // The array is cloned so later changes by the caller do not alter the trusted set, and
        // null becomes an empty array.
        if (certificates != null)
            this.certificates = certificates.clone();
        else {
            this.certificates = new Certificate[0];
        }

        if (user != null && !"".equals(user) &&
                password != null && !"".equals(password)) {
            authEnabled = true;
            String raw = String.format("%s:%s", user, password);
            // NO_WRAP keeps line breaks out of the header value. For example, "u:p" encodes to
            // "dTpw".
            credentials = Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }
        // A failure here throws ReaderException, so no connector exists without a socket factory.
        initSocketFactory();
    }

    private static void deliver(ResponseListener cb, CallResult result) {
        cb.handleResponse(result);
    }

    private void initSocketFactory() throws ReaderException {
        try {
            TlsSocketFactory factory;
            if (customTrust) {
                // load(null) creates an empty BKS key store that receives only the given
                // certificates. With customTrust, only those certificates serve as trust anchors
                // and the platform's default ones are not used.
                KeyStore keyStore = KeyStore.getInstance("BKS");

                keyStore.load(null);
                Certificate[] trustedCas = certificates;
                if (trustedCas != null) {
                    for (Certificate ca : trustedCas) {
                        try {
                            // The subject DN serves as alias, so a later certificate with the same
                            // subject replaces an earlier entry.
                            keyStore.setCertificateEntry(((X509Certificate) ca).getSubjectDN().getName(), ca);
                        } catch (Exception ignored) {

                        }
                    }
                }

                TrustManagerFactory trustManagerFactory;
                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

                trustManagerFactory.init(keyStore);
                TrustManager[] trustManagers;
                trustManagers = trustManagerFactory.getTrustManagers();
                // Null key managers and a null random source make SSLContext.init fall back to the
                // installed defaults.
                factory = new TlsSocketFactory(null, trustManagers, null);
            } else {
                factory = new TlsSocketFactory();
            }
            socketFactory = factory;
        } catch (Exception ex) {
            // Any failure, from an unknown key store type to a trust manager error, becomes a
            // BACKEND_ERROR with the GENERAL_ERROR code.
            throw ApiUtils.generalError(ex);
        }
    }

    private void postResult(final ResponseListener cb, CallResult result) {
        handler.post(() -> deliver(cb, result));
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public HttpsURLConnection openConnection(String url) throws ReaderException {
        try {
            URL urlObj = new URL(url);
            HttpsURLConnection c = (HttpsURLConnection) urlObj.openConnection();
            // Connect and read each time out after 60000 ms, that is 60 seconds.
            c.setConnectTimeout(60000);
            c.setReadTimeout(60000);

            if (socketFactory == null)
                this.initSocketFactory();
            c.setSSLSocketFactory(socketFactory);

            return c;
        } catch (IOException ex) {
            String msg;
            msg = String.format("Problem opening URL connection: %s", ex.getLocalizedMessage());
            ErrorDetails cause;
            cause = new ErrorDetails(ResultCode.HTTP_NETWORK_PROBLEM.getCode(), msg);
            // I/O failures are reported as BACKEND_HTTP_ERROR with HTTP_NETWORK_PROBLEM and the
            // original message.
            throw new ReaderException(new ErrorInfo(ErrorInfo.ErrorType.BACKEND_HTTP_ERROR, cause));
        }
    }

    /**
     * Posts the given JSON request object for the given action. The result
     * is delivered to the callback on this connector's handler.
     *
     * @param action the action name (API path, ...)
     * @param request the request object to post
     * @param cb the callback to be notified when the result is available
     */
    public void postJson(String action, JSONObject request,
                         ResponseListener cb) {
        new JsonRequestSender(this, (r) -> postResult(cb, r)).sendAsync(action, request);
    }

    public void addAuthHeader(HttpsURLConnection conn) {
        if (authEnabled) {
            conn.setRequestProperty("Authorization",
                    "Basic " + credentials);
        }

    }

    public void addUserAgent(HttpsURLConnection conn) {
        // With sdkVersion "2.1" the header reads ExampleClient/V2.1.
        conn.setRequestProperty("User-Agent",
                "ExampleClient/V" + this.sdkVersion);
    }
}
