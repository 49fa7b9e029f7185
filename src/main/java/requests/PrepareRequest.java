package requests;

/**
 * The request CertificateStore.prepare takes. Nothing in the SDK builds one yet.
 */
public interface PrepareRequest {
}
