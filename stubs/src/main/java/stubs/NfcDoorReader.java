package stubs;

/*
 * Stands in for a door reader reached over NFC: held to the phone, it sends APDUs to the phone's
 * host card emulation service as the NFC controller would hand them over. It selects the AID of
 * its project (A0000003570007, the project id in four bytes, the addressing mode byte, 00000000),
 * then sends each command frame in an APDU 80 10 00 00 Lc frame 00 and takes the answer frame
 * followed by 90 00. Taken away, the link is lost.
 */

import android.nfc.cardemulation.HostApduService;

import org.robolectric.Robolectric;

import java.util.Arrays;

public class NfcDoorReader extends DoorReaderStandIn {

    private final HostApduService service;

    /**
     * @param serviceClass the phone's host card emulation service, as the NFC controller binds it.
     */
    public NfcDoorReader(Class<? extends HostApduService> serviceClass) {
        this.service = Robolectric.setupService(serviceClass);
    }

    /**
     * Selects the AID of a project; the mode byte is 01 for a mobile app id, 00 for a project id.
     *
     * @return the status word.
     */
    public byte[] selectAid(long projectId, int mode) {
        byte[] aid = new byte[16];
        System.arraycopy(new byte[]{(byte) 0xA0, 0x00, 0x00, 0x03, 0x57, 0x00, 0x07}, 0, aid, 0, 7);
        System.arraycopy(number(projectId, 4), 0, aid, 7, 4);
        aid[11] = (byte) mode;
        byte[] apdu = new byte[6 + aid.length];
        apdu[1] = (byte) 0xA4;
        apdu[2] = 0x04;
        apdu[4] = (byte) aid.length;
        System.arraycopy(aid, 0, apdu, 5, aid.length);
        // The SELECT goes straight to the service, which is not checked against the AIDs it
        // registers; Android forwards a SELECT AID only to a service whose registered AID groups
        // hold that AID.
        return service.processCommandApdu(apdu, null);
    }

    public void leaveField() {
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
    }

    /**
     * @return the answer frame, or the status word alone when the phone answered no frame.
     */
    @Override
    protected byte[] transmit(byte[] frame) {
        byte[] apdu = new byte[6 + frame.length];
        apdu[0] = (byte) 0x80;
        apdu[1] = 0x10;
        apdu[4] = (byte) frame.length;
        System.arraycopy(frame, 0, apdu, 5, frame.length);
        byte[] response = service.processCommandApdu(apdu, null);
        if (response.length > 2 && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0) {
            return Arrays.copyOf(response, response.length - 2);
        }
        return response;
    }
}
