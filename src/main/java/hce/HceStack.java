/*
 * Emulates an NFC card for a reader by turning APDUs into listener events. Activations add
 * services to a list, and SELECT picks an enabled one by AID, marks it busy and gives the reader a
 * fresh peer UUID. Each exchange APDU raises onDataReceived, and the listener must call
 * sendResponse before that call returns so the answer can go back with 90 00. Link loss,
 * reselection and removal clear the selection. State is guarded by the instance lock, and listener
 * calls are made outside it. The static started field links the platform service to the stack.
 */
package hce;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import gatt.status.AddressingMode;
import gatt.status.ConnectionListener;
import gatt.status.LibSource;
import gatt.status.LibState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The NFC host card emulation stack. Each activation (a handle and an addressing mode) is an
 * HceService answering to its own AID, which lies under the prefix the APDU service registers in
 * the manifest (res/xml/apduservice.xml). A reader selects the AID with SELECT (00 A4 04 00 Lc AID)
 * and then sends one command frame per APDU 80 10 00 00 Lc frame; the response frame comes back
 * followed by 90 00. Events go to the listener as for the BLE library: an activation is reported
 * through onInterfaceActivated, a deactivation through onInterfaceDeactivated, the end of a
 * reader's link through onPeerDisconnected.
 */
public class HceStack {

    /**
     * These are ISO 7816 status words: success, wrong length, conditions not satisfied, file not
     * found, instruction not supported, and no precise diagnosis.
     */
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_WRONG_LENGTH = {0x67, 0x00};
    private static final byte[] SW_CONDITIONS_NOT_SATISFIED = {0x69, (byte) 0x85};
    private static final byte[] SW_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] SW_INS_NOT_SUPPORTED = {0x6D, 0x00};
    private static final byte[] SW_NO_PRECISE_DIAGNOSIS = {0x6F, 0x00};
    private static final byte CLA_PROPRIETARY = (byte) 0x80;
    private static final byte INS_SELECT = (byte) 0xA4;
    private static final byte INS_EXCHANGE = 0x10;

    /**
     * The started stack, to which the APDU service hands the reader's APDUs.
     */
    private static HceStack started;

    /**
     * Activated services, in order of activation.
     */
    private final Context context;
    private final List<HceService> services = new ArrayList<>();
    private ConnectionListener listener;
    /**
     * The service the reader in the field has selected, and the id given to that reader.
     */
    private HceService selected;
    private UUID peer;
    /**
     * Filled by sendResponse during onDataReceived and taken back by exchange.
     */
    private byte[] response;

    public HceStack(Context context) {
        this.context = context;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Makes this stack the one the APDU service serves.
     *
     * @throws HceException when the phone has no NFC host card emulation.
     */
    public void start() throws HceException {
        // The stack fails here when the phone lacks the HCE feature or an NFC adapter.
        if (!isActive()) {
            throw new HceException("NFC host card emulation is not supported");
        }
        // The class lock guards started, because APDU service threads read it.
        synchronized (HceStack.class) {
            started = this;
        }
        // The listener is used without a null check, so setListener must come before start.
        listener.onLibStateChanged(LibSource.LibSourceHce, LibState.LibStateInitDone);
    }

    /**
     * Drops every activation and the reader's link, without events.
     */
    public synchronized void reset() {
        // No listener call is made here, and started is left pointing at this stack.
        services.clear();
        selected = null;
        peer = null;
        response = null;
    }

    /**
     * Activates the service of a handle and an addressing mode and reports it activated.
     */
    public boolean activate(long handle, AddressingMode mode) throws HceException {
        // An existing service for the same handle and mode is reused and re-enabled rather than
        // added twice. A failing buildAid throws before the service is added to the list.
        synchronized (this) {
            HceService service = find(handle, mode);
            if (service == null) {
                service = new HceService(handle, mode);
                service.buildAid();
                services.add(service);
            }
            service.setState(HceServiceState.ServiceStateEnabled);
        }
        // Events go out after the lock is released, and this method always returns true.
        listener.onInterfaceActivated(LibSource.LibSourceHce, handle, mode);
        listener.onLibStateChanged(LibSource.LibSourceHce, LibState.LibStateEnabled);
        return true;
    }

    /**
     * @return whether the service can be activated now, that is, it is not active already.
     */
    public synchronized boolean checkActivation(long handle, AddressingMode mode) throws HceException {
        HceService service = find(handle, mode);
        // A service that is unknown or disabled can be activated, while an enabled or busy one
        // cannot.
        return service == null || service.getState() == HceServiceState.ServiceStateDisabled;
    }

    /**
     * Deactivates the service, if it is still active, and reports it deactivated.
     */
    public boolean deactivate(long handle, AddressingMode mode) throws HceException {
        // An unknown service is ignored, and the method still returns true.
        remove(handle, mode);
        return true;
    }

    /**
     * Completes a deactivation, also one deferred until a command was answered: removes the
     * service and reports it deactivated.
     *
     * @return false when the service is not active.
     */
    public boolean finishDeactivation(long handle, AddressingMode mode) throws HceException {
        return remove(handle, mode);
    }

    /**
     * Takes the response to the command frame being processed.
     */
    public synchronized void sendResponse(long handle, AddressingMode mode, byte[] data) {
        // The handle and mode are not checked. The response is kept only until exchange picks it
        // up or the next exchange clears it.
        response = data;
    }

    /**
     * @return whether the phone offers NFC host card emulation.
     */
    public boolean isActive() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
                && NfcAdapter.getDefaultAdapter(context) != null;
    }

    /**
     * Answers one APDU of the reader, for the APDU service.
     */
    static byte[] processApdu(byte[] apdu) {
        HceStack stack;
        synchronized (HceStack.class) {
            stack = started;
        }
        // With no stack started, the answer is 69 85.
        if (stack == null) {
            return SW_CONDITIONS_NOT_SATISFIED;
        }
        return stack.onApdu(apdu);
    }

    /**
     * Ends the reader's link, for the APDU service.
     */
    static void linkLost() {
        HceStack stack;
        synchronized (HceStack.class) {
            stack = started;
        }
        if (stack != null) {
            stack.onLinkLost();
        }
    }

    private byte[] onApdu(byte[] apdu) {
        // An APDU needs at least CLA, INS, P1 and P2.
        if (apdu == null || apdu.length < 4) {
            return SW_WRONG_LENGTH;
        }
        byte[] data = new byte[0];
        // With 4 or 5 bytes (no data, or Le only), data stays empty. Otherwise Lc at byte 4 must
        // match exactly, with an optional trailing Le. For example, 00 A4 04 00 07 plus 7 AID
        // bytes is 12 bytes long, or 13 with Le.
        if (apdu.length > 5) {
            int length = apdu[4] & 0xFF;
            if (apdu.length != 5 + length && apdu.length != 6 + length) {
                return SW_WRONG_LENGTH;
            }
            data = Arrays.copyOfRange(apdu, 5, 5 + length);
        }
        // This is SELECT by name (P1 04). The data is turned to hex and compared with each
        // service's AID string.
        if (apdu[0] == 0x00 && apdu[1] == INS_SELECT && apdu[2] == 0x04) {
            return select(HceUtils.bytesToHex(data));
        }
        // P1 and P2 of the exchange APDU are not checked.
        if (apdu[0] == CLA_PROPRIETARY && apdu[1] == INS_EXCHANGE) {
            return exchange(data);
        }
        return SW_INS_NOT_SUPPORTED;
    }

    private byte[] select(String aid) {
        HceService service = null;
        synchronized (this) {
            for (HceService candidate : services) {
                // Only enabled or busy services can be selected, and if several match, the last
                // one wins.
                if (candidate.isEnabled() || candidate.isEnabledBusy()) {
                    try {
                        if (candidate.buildAid().equals(aid)) {
                            service = candidate;
                        }
                    } catch (HceLibException e) {
                        // a service without a valid AID cannot be selected
                    }
                }
            }
        }
        if (service == null) {
            return SW_NOT_FOUND;
        }
        // Selecting a different service ends the previous reader link and gives the reader a new
        // id. Reselecting the same service keeps the id.
        if (selected != service) {
            onLinkLost();
            peer = UUID.randomUUID();
        }
        // If the listener refuses, nothing new is selected and the reader gets 69 85.
        if (!listener.onAuthorize(LibSource.LibSourceHce, service.getHandle(), service.getMode(), peer)) {
            return SW_CONDITIONS_NOT_SATISFIED;
        }
        synchronized (this) {
            selected = service;
            // Busy marks the service as serving a reader. onLinkLost puts it back to enabled.
            service.setState(HceServiceState.ServiceStateEnabled_HCE_busy);
        }
        return SW_OK;
    }

    private byte[] exchange(byte[] frame) {
        HceService service;
        synchronized (this) {
            service = selected;
            // Any earlier response is cleared, so an unanswered frame cannot pick up a stale one.
            response = null;
        }
        if (service == null) {
            return SW_CONDITIONS_NOT_SATISFIED;
        }
        // The listener must call sendResponse synchronously from inside this call. A later call is
        // discarded at the next exchange.
        listener.onDataReceived(LibSource.LibSourceHce, service.getHandle(), service.getMode(), frame, peer);
        byte[] answer;
        synchronized (this) {
            answer = response;
            response = null;
        }
        // No response during onDataReceived gives 6F 00.
        if (answer == null) {
            return SW_NO_PRECISE_DIAGNOSIS;
        }
        listener.onDataSent(LibSource.LibSourceHce, service.getHandle(), service.getMode(), answer, peer);
        // The response frame is followed by 90 00, so a 3-byte answer goes out as 5 bytes.
        byte[] apdu = Arrays.copyOf(answer, answer.length + SW_OK.length);
        System.arraycopy(SW_OK, 0, apdu, answer.length, SW_OK.length);
        return apdu;
    }

    private void onLinkLost() {
        UUID lost;
        synchronized (this) {
            // Nothing is selected, so there is no link to end and no event to send.
            if (selected == null) {
                return;
            }
            if (selected.isEnabledBusy()) {
                selected.setState(HceServiceState.ServiceStateEnabled);
            }
            selected = null;
            // peer is not cleared, so the event carries the id of the reader just lost.
            lost = peer;
        }
        listener.onPeerDisconnected(LibSource.LibSourceHce, lost);
    }

    private boolean remove(long handle, AddressingMode mode) {
        boolean last;
        synchronized (this) {
            HceService service = find(handle, mode);
            // Unknown services give false and no event.
            if (service == null) {
                return false;
            }
            services.remove(service);
            service.setState(HceServiceState.ServiceStateDisabled);
            // Removing the selected service drops the selection without a peer-disconnected event.
            if (selected == service) {
                selected = null;
            }
            last = services.isEmpty();
        }
        listener.onInterfaceDeactivated(LibSource.LibSourceHce, handle, mode);
        // The library is reported disabled once the last service is gone.
        if (last) {
            listener.onLibStateChanged(LibSource.LibSourceHce, LibState.LibStateDisabled);
        }
        return true;
    }

    /**
     * Callers hold the instance lock. The search is linear and returns the first match on handle
     * and mode.
     */
    private HceService find(long handle, AddressingMode mode) {
        for (HceService service : services) {
            if (service.getHandle() == handle && service.getMode() == mode) {
                return service;
            }
        }
        return null;
    }
}
