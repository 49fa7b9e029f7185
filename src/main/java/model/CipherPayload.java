/*
 * The fields that a stored record exposes; only its data can be set.
 */
package model;

/**
 * A record of the SDK store: its label, id and key, the bytes identifying it, and its data.
 */
public interface CipherPayload {
    String getLabel();

    long getId();

    byte[] getKey();

    byte[] getIdentifier();

    byte[] getData();

    void setData(byte[] value);
}
