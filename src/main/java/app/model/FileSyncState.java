/*
 * Parses one sync entry from JSON into a file record, an optional list of parameter entries from
 * the "meta" array and a metaUpdate flag.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileSyncState {

    private FileEntry file;
    private final List metaList;
    private boolean hasMeta;
    private boolean metaUpdate;

    public FileSyncState() {
        this.file = new FileEntry();
        this.metaList = new ArrayList();

        this.hasMeta = false;
    }

    public static FileSyncState fromJson(JSONObject jsonEntry) throws JSONException {
        FileSyncState result = new FileSyncState();

        result.setFile(FileEntry.fromJson(jsonEntry));
        // hasMeta only records that the key exists; if "meta" is present but not an array,
        // getJSONArray throws JSONException.
        result.setHasMeta(jsonEntry.has("meta"));
        // metaUpdate is required: getBoolean throws JSONException when the key is missing.
        result.setMetaUpdate(jsonEntry.getBoolean("metaUpdate"));

        if (result.isMetaPresent()) {
            JSONArray arrMeta = jsonEntry.getJSONArray("meta");
            // Each element goes through ParamEntry.fromJson, so one invalid parameter makes the
            // whole entry fail to parse.
            for (int i = 0; i < arrMeta.length(); i++) {
                result.addMeta(ParamEntry.fromJson(arrMeta.getJSONObject(i)));
            }
        }

        return result;
    }

    public FileEntry getFile() {
        return file;
    }

    public void setFile(FileEntry file) {
        this.file = file;
    }

    public void addMeta(ParamEntry meta) {
        this.metaList.add(meta);
    }

    public void setHasMeta(boolean hasMeta) {
        this.hasMeta = hasMeta;
    }

    public List getMetaList() {
        return metaList;
    }

    public void setMetaUpdate(boolean metaUpdate) {
        this.metaUpdate = metaUpdate;
    }

    public boolean isMetaPresent() {
        return hasMeta;
    }
}
