package events;

/**
 * An event handed to CertificateStore.onEvent. Nothing in the SDK raises one yet.
 */
public interface Event {
}
