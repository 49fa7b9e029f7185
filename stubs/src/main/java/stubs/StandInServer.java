package stubs;

/*
 * Stands in for the HTTPS servers the app reaches (the SDK backend, see SdkBackendStandIn), on
 * this machine: one HTTPS server on the loopback address with a certificate made for localhost at
 * each start. Tests and runs pin that certificate; no private key is kept in a file.
 */

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private final HttpsServer server;
    private final ExecutorService executor;
    private final X509Certificate certificate;

    /**
     * Starts the server on the loopback address.
     *
     * @param port the port to listen on, 0 for a free one
     */
    public StandInServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keyPair = generator.generateKeyPair();
        certificate = makeCertificate(keyPair);

        // The key lives only in this in-memory store, under a password made for this start.
        char[] password = Long.toString(new SecureRandom().nextLong(), 36).toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("localhost", keyPair.getPrivate(), password, new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /**
     * A self-signed certificate for the name localhost, the loopback address and the host names the
     * hosts file setting points at it (AppServerStandIn.hostNames), valid for a day.
     */
    private static X509Certificate makeCertificate(KeyPair keyPair) throws Exception {
        X500Name name = new X500Name("CN=localhost");
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        long now = System.currentTimeMillis();
        java.util.List<GeneralName> hosts = new java.util.ArrayList<>(java.util.List.of(
                new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.iPAddress, InetAddress.getLoopbackAddress().getHostAddress())));
        for (String host : AppServerStandIn.hostNames()) hosts.add(new GeneralName(GeneralName.dNSName, host));
        GeneralNames names = new GeneralNames(hosts.toArray(new GeneralName[0]));

        V3TBSCertificateGenerator fields = new V3TBSCertificateGenerator();
        fields.setSerialNumber(new ASN1Integer(now));
        fields.setIssuer(name);
        fields.setSubject(name);
        fields.setStartDate(new Time(new Date(now - 60_000L)));
        fields.setEndDate(new Time(new Date(now + 24L * 3600_000L)));
        fields.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        fields.setSignature(algorithm);
        fields.setExtensions(new Extensions(
                new Extension(Extension.subjectAlternativeName, false, new DEROctetString(names))));
        TBSCertificate toSign = fields.generateTBSCertificate();

        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(toSign.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector signed = new ASN1EncodableVector();
        signed.add(toSign);
        signed.add(algorithm);
        signed.add(new DERBitString(signer.sign()));

        byte[] encoded = new DERSequence(signed).getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    public void mount(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The server's certificate, to be handed to a client as its pinned set.
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * The server URL as the app's settings take it, e.g. https://localhost:8443/.
     */
    public String getBaseUrl() {
        return "https://localhost:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Starts the stand-ins from the command line: StandInServer [port] [SDK backend data file].
     * Prints the URL and where the certificate (PEM, no key) was written; the SDK backend prints
     * each SMS code it issues.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path backendData = Paths.get(args.length > 1 ? args[1] : "stubs/data/backend.json");

        StandInServer standIn = new StandInServer(port);
        standIn.mount(SdkBackendStandIn.PATH, SdkBackendStandIn.load(backendData));
        standIn.mount(AppServerStandIn.PATH, new AppServerStandIn(
                new org.json.JSONObject(Files.readString(backendData)), standIn.getBaseUrl()));

        Path pem = Files.createTempFile("stand-in-localhost", ".pem");
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(standIn.getCertificate().getEncoded());
        Files.write(pem, ("-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n")
                .getBytes(StandardCharsets.US_ASCII));

        System.out.println("Stand-in server: " + standIn.getBaseUrl());
        System.out.println("SDK backend: " + standIn.getBaseUrl() + "v6/sdk (data " + backendData + ")");
        System.out.println("App server: " + standIn.getBaseUrl() + "MKS/app/v2 as " + AppServerStandIn.hostNames());
        System.out.println("Certificate to pin: " + pem);
    }
}
