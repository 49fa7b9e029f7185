/*
 * Enumerates interface states with codes 0 to 8: states from init done through connected and
 * disconnected, then three error states at codes 6, 7 and 8. toString maps each code to a readable
 * label.
 */
package app.nfc;

public enum InterfaceState {
    InterfaceStateUnknown(0),
    InterfaceStateInitDone(1),
    InterfaceStateDisabled(2),
    InterfaceStateEnabled(3),
    InterfaceStateConnected(4),
    InterfaceStateDisconnected(5),
    InterfaceStateErrorNotSupported(6),
    InterfaceStateErrorNotActivated(7),
    InterfaceStateErrorGeneral(8);

    private int code;

    InterfaceState(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        switch (this.code) {
            case 1:
                return "Interface State Init Done";
            case 2:
                return "Interface State Disabled";
            case 3:
                return "Interface State Enabled";
            case 4:
                return "Interface State Connected";
            case 5:
                return "Interface State Disconnected";
            case 6:
                return "Interface State Error technology not supported";
            case 7:
                return "Interface State Error technology not activated";
            case 8:
                return "Interface State Error General";
            // Code 0 has its own case here, unlike InterfaceSource, so InterfaceStateUnknown
            // prints this text and no constant reaches the default branch.
            case 0:
                return "Interface State Unknown";
            default:
                return "Unknown Interface State";
        }
    }
}
