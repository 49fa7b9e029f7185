/*
 * Forwards each APDU and every link loss from the platform's card emulation service to whichever
 * HceStack is started.
 */
package hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

/**
 * Receives the APDUs of a reader in the NFC field for the AIDs of the activations (declared in the
 * manifest) and hands them to the started HceStack.
 */
public class HceApduService extends HostApduService {

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        // With no stack started, the answer is 69 85.
        return HceStack.processApdu(apdu);
    }

    @Override
    public void onDeactivated(int reason) {
        // It is called for every deactivation reason.
        HceStack.linkLost();
    }
}
