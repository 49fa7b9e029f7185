/*
 * Four plugin connection failure kinds with codes 0 to 3 and labels from toString; PluginException
 * embeds these labels in its message.
 */
package gatt.status;

public enum PluginConnectionError {
    GeneralError(0),
    Timeout(1),
    InterfaceOverload(2),
    AbortedByApp(3);
    
    private final int value;

    PluginConnectionError(int value) {
        this.value = value;
    }

    public String toString() {
        int code = this.value;
        if (code == 0) {
            return "General Error";
        }
        if (code == 1) {
            return "Timeout";
        }
        if (code == 2) {
            return "Interface Overload";
        }
        if (code == 3) {
            return "Aborted by App";
        }
        // Fallback for a code without a branch; every declared constant has one.
        return "Unknown Plugin Connection Error " + this.value;
    }
}
