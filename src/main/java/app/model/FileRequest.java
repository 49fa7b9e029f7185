/*
 * Describes a file request and serialises it to JSON: an optional applet id, an optional project
 * file definition, a state and a metadata version that defaults to 0.
 */
package app.model;

import app.model.AppletId;
import app.model.FileException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileRequest {

    AppletId fileId = null;

    ProjectFile fileDefinition = null;

    private FileState state = null;

    long metadataVersion = 0L;

    public ProjectFile getFileDefinition() {
        return fileDefinition;
    }

    /**
     * Reads only the argument, not this object, so every field comes from entry; a null file id or
     * definition leaves its key out of the result.
     */
    public JSONObject toJson(FileRequest entry) throws FileException, JSONException {
        JSONObject result = new JSONObject();

        if (entry.getFileId() != null) {
            // add file id if set
            result.put("fileName", AppletId.toFileName(entry.getFileId()));
        }

        if (entry.getFileDefinition() != null) {
            // add file definition reference if set
            result.put("fileDefinitionIdentifier", ProjectFile.toJson(entry.getFileDefinition()));
        }

        // State has no default, so setState must run before this or getState().getValue() throws
        // NullPointerException.
        result.put("fileStateSdk", entry.getState().getValue());
        result.put("fileMetadataVersion", entry.metadataVersion);

        return result;
    }

    public void setMetadataVersion(long metadataVersion) {
        this.metadataVersion = metadataVersion;
    }

    public void setFileDefinition(ProjectFile projectFile) {
        this.fileDefinition = projectFile;
    }

    public void setState(FileState state) {
        this.state = state;
    }

    public void setFileId(AppletId fileId) {
        this.fileId = fileId;
    }

    public AppletId getFileId() {
        return this.fileId;
    }

    public FileState getState() {
        return this.state;
    }

}
