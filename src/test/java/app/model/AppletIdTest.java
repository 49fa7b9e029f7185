/*
 * Checks that an AppletId survives each of its JSON, name and file-name forms, and that bad input
 * is refused. The constructor and parse throw FileException, but fromJson throws JSONException
 * when a key is missing.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class AppletIdTest {

    @Test
    public void jsonAndNameFormsRoundTrip() throws Exception {
        AppletId id = new AppletId(7, 4711);
        // The extra fileStateSdk key does not change the parsed id.
        JSONObject backendEntry = new JSONObject().put("projectId", 7).put("fileId", 4711).put("fileStateSdk", "deployed");

        assertEquals(id, AppletId.fromJson(backendEntry));
        assertEquals(id, AppletId.fromJson(AppletId.toName(id)));
        assertEquals(id, AppletId.parse(AppletId.toFileName(id)));
        assertEquals(id, AppletId.parse(new JSONObject(id.getName())));
        assertEquals(id.hashCode(), AppletId.fromJson(backendEntry).hashCode());
    }

    @Test
    public void invalidIdsAreRefused() {
        assertThrows(FileException.class, () -> new AppletId(-1, 1));
        assertThrows(FileException.class, () -> AppletId.parse(new JSONObject()));
        assertThrows(JSONException.class, () -> AppletId.fromJson(new JSONObject().put("projectId", 1)));
    }
}
