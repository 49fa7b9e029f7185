/*
 * Seven lifecycle states of an HceService, from init and added through enabled, busy and not-ready
 * variants to disabled, with codes 0 to 6 in declaration order that toString maps to labels.
 */
package hce;

public enum HceServiceState {
    ServiceStateInit(0),
    ServiceStateAdded(1),
    ServiceStateEnabled(2),
    /**
     * This and ServiceStateDisabled_HCE_busy are the two states HceService.isBusy reports as busy.
     */
    ServiceStateEnabled_HCE_busy(3),
    ServiceStateEnabled_HCE_not_ready(4),
    ServiceStateDisabled_HCE_busy(5),
    ServiceStateDisabled(6);
    
    private int code;

    HceServiceState(int code) {
        this.code = code;
    }

    public String toString() {
        switch (this.code) {
            case 0:
                return "HCE Service State Init";
            case 1:
                return "HCE Service State Added";
            case 2:
                return "HCE Service State Enabled";
            case 3:
                return "HCE Service State Enabled, HCE busy (in connection)";
            case 4:
                return "HCE Service State Enabled, HCE is not ready";
            case 5:
                return "HCE Service State Disabled, HCE busy (in connection)";
            case 6:
                return "HCE Service State Disabled";
            default:
                return "Unknown State";
        }
    }
}
