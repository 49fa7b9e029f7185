package app.neon.callbacks;

import app.neon.model.KeyStorageMode;
import app.neon.model.TransportType;

public interface SecureElementCallback extends BaseCallback {
    void onKeyEvent(KeyStorageMode mode, TransportType type);

    void onDataReceived(byte[] clearText, KeyStorageMode mode, TransportType type);

    void onDataSent(byte[] clearText, TransportType type);

    /**
     * Reader state arrives as a plain int rather than an enum.
     */
    void onReaderEvent(int state, TransportType type);
}
