/*
 * Tracks one HCE service: a numeric handle, the addressing mode it was created with, and a mutable
 * HceServiceState starting at ServiceStateInit. The state predicates read that single field, and
 * buildAid turns handle and mode into an uppercase hex AID through HceUtils.
 */
package hce;

import gatt.status.AddressingMode;

public class HceService {
    private long handle;
    private AddressingMode mode;
    private HceServiceState state;
    /**
     * Starts false; setState sets it to true on any call that changes the state.
     */
    private boolean stateChanged;

    public HceService(long handle, AddressingMode addressingMode) {
        this.handle = handle;
        this.mode = addressingMode;
        this.state = HceServiceState.ServiceStateInit;
        this.stateChanged = false;
    }

    // AID: fixed prefix, 4-byte handle, addressing mode byte, zero padding
    public String buildAid() throws HceLibException {
        int modeByte;
        // A null mode throws NullPointerException here, before the try, so it is not wrapped in
        // HceLibException; ProjectIdMode takes the default byte 0.
        switch (this.mode) {
            case MobileAppIdMode:
                modeByte = 1;
                break;
            default:
                modeByte = 0;
                break;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("A0000003570007");
            // Only the low 32 bits of the handle are used: handle 5 in MobileAppIdMode gives the
            // prefix, then 00000005, 01 and 00000000.
            sb.append(HceUtils.bytesToHex(HceUtils.longToBytes(this.handle)));
            sb.append(HceUtils.toHexString((byte) modeByte));
            sb.append("00000000");
            return sb.toString();
        } catch (Exception e) {
            throw new HceLibException(e);
        }
    }

    public long getHandle() {
        return this.handle;
    }

    public AddressingMode getMode() {
        return this.mode;
    }

    public HceServiceState getState() {
        return this.state;
    }

    /**
     * True for both busy states, codes 3 and 5, whether enabled or disabled.
     */
    public boolean isBusy() {
        HceServiceState hceServiceState = this.state;
        return hceServiceState == HceServiceState.ServiceStateDisabled_HCE_busy || hceServiceState == HceServiceState.ServiceStateEnabled_HCE_busy;
    }

    public boolean isDisabledBusy() {
        return this.state == HceServiceState.ServiceStateDisabled_HCE_busy;
    }

    public boolean isEnabled() {
        return this.state == HceServiceState.ServiceStateEnabled;
    }

    public boolean isEnabledBusy() {
        return this.state == HceServiceState.ServiceStateEnabled_HCE_busy;
    }

    public boolean isHceNotReady() {
        return this.state == HceServiceState.ServiceStateEnabled_HCE_not_ready;
    }

    public void setState(HceServiceState hceServiceState) {
        // Setting the same state again leaves the flag as it was.
        if (this.state != hceServiceState) {
            this.stateChanged = true;
        }
        this.state = hceServiceState;
    }
}
