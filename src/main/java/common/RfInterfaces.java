/*
 * Immutable set of four interface flags that converts to and from a JSON object. toJson and
 * fromJson use the same four keys, so a round trip through JSON keeps every flag.
 */
package common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which RF interfaces are supported: the initiator flag (the plugin being ready), BLE peripheral,
 * BLE central and NFC HCE. Its JSON form is an object with one boolean per interface.
 */
public class RfInterfaces {

    private final boolean initiator;
    private final boolean blePeripheral;
    private final boolean bleCentral;
    private final boolean nfcHce;

    public RfInterfaces(boolean initiator, boolean blePeripheral, boolean bleCentral, boolean nfcHce) {
        this.initiator = initiator;
        this.blePeripheral = blePeripheral;
        this.bleCentral = bleCentral;
        this.nfcHce = nfcHce;
    }

    /**
     * Each flag is written under its field name. JSONObject.put declares JSONException, which is
     * passed on to the caller.
     */
    public static JSONObject toJson(RfInterfaces interfaces) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("initiator", interfaces.initiator);
        json.put("blePeripheral", interfaces.blePeripheral);
        json.put("bleCentral", interfaces.bleCentral);
        json.put("nfcHce", interfaces.nfcHce);
        return json;
    }

    /**
     * A missing flag reads as false.
     */
    public static RfInterfaces fromJson(JSONObject json) {
        // For example, {"bleCentral":true} gives bleCentral true and the other three flags false.
        // A non-boolean value that optBoolean cannot read also gives false.
        return new RfInterfaces(json.optBoolean("initiator"), json.optBoolean("blePeripheral"),
                json.optBoolean("bleCentral"), json.optBoolean("nfcHce"));
    }

    public boolean isBlePeripheral() {
        return blePeripheral;
    }

    public boolean isBleCentral() {
        return bleCentral;
    }

    public boolean isNfcHce() {
        return nfcHce;
    }
}
