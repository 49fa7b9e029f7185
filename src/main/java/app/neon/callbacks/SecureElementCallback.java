package app.neon.callbacks;

import app.neon.model.KeyStorageMode;
import app.neon.model.TransportType;

public interface SecureElementCallback extends BaseCallback {
    void onKeyEvent(KeyStorageMode mode, TransportType type);

    void onDataReceived(byte[] clearText, KeyStorageMode mode, TransportType type);

    void onDataSent(byte[] clearText, TransportType type);

    /**
     * An interface has data; the count of buffered lifecycle messages comes with it.
     */
    void onDataAvailable(int pendingLcMessages, TransportType type);
}
