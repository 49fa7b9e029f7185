/*
 * NFC availability states, from unknown through activated or deactivated, with codes 0 to 5 in
 * declaration order.
 */
package app.neon.model;

public enum NfcState {
    UNKNOWN(0),
    NOT_SUPPORTED(1),
    NOT_HARDWARE_ENABLED(2),
    HARDWARE_ENABLED(3),
    ACTIVATED(4),
    DEACTIVATED(5);
    private int code;

    NfcState(int code) {
        this.code = code;
    }

}
