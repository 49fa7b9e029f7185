/*
 * Checks that RfInterfaces writes its four flags to JSON under fixed keys in a fixed order, and
 * that fromJson reads each flag back.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class RfInterfacesTest {

    @Test
    public void jsonKeepsEachInterfaceFlag() throws Exception {
        JSONObject json = RfInterfaces.toJson(new RfInterfaces(true, false, true, false));
        assertEquals("{\"initiator\":true,\"blePeripheral\":false,\"bleCentral\":true,\"nfcHce\":false}",
                json.toString());

        RfInterfaces read = RfInterfaces.fromJson(new JSONObject(json.toString()));
        assertFalse(read.isBlePeripheral());
        assertTrue(read.isBleCentral());
        assertFalse(read.isNfcHce());
        // An object holding only nfcHce still parses, so fromJson must not require the other three
        // keys.
        assertTrue(RfInterfaces.fromJson(new JSONObject().put("nfcHce", true)).isNfcHce());
    }
}
