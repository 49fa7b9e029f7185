/*
 * Nine library states, from unknown through init, enabled, connected and disconnected to three
 * error kinds, each with an int code that toString maps to a label. Codes run 0 to 8 in
 * declaration order, so each code equals the constant's ordinal().
 */
package gatt.status;

public enum LibState {
    LibStateUnknown(0),
    LibStateInitDone(1),
    LibStateDisabled(2),
    LibStateEnabled(3),
    LibStateConnected(4),
    LibStateDisconnected(5),
    LibStateErrorNotSupported(6),
    LibStateErrorNotActivated(7),
    LibStateErrorGeneral(8);
    
    private final int value;

    LibState(int value) {
        this.value = value;
    }

    public String toString() {
        switch (this.value) {
            case 0:
                return "Lib State Unknown";
            case 1:
                return "Lib State Init Done";
            case 2:
                return "Lib State Disabled";
            case 3:
                return "Lib State Enabled";
            case 4:
                return "Lib State Connected";
            case 5:
                return "Lib State Disconnected";
            case 6:
                return "Lib State Error technology not supported";
            case 7:
                return "Lib State Error technology not activated";
            case 8:
                return "Lib State Error General";
            // No declared constant lands here, since the switch has a case for every code from 0
            // to 8.
            default:
                return "Unknown State " + this.value;
        }
    }
}
