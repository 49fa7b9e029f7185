/*
 * Holds one file record parsed from JSON: either an applet id or a project file definition
 * reference, plus the file's state, which fromJson always sets.
 */
package app.model;

import app.model.AppletId;

import org.json.JSONException;
import org.json.JSONObject;

public class FileEntry {

    private ProjectFile fileDefinition;
    private AppletId fileId;
    private FileState state;

    /**
     * If both fileId and fileDefinitionName exist, only the applet id is set; with neither, both
     * references stay null.
     */
    public static FileEntry fromJson(JSONObject file) throws JSONException {
        FileEntry fileDescription = new FileEntry();

        // set file id or file definition reference
        if (file.has("fileId")) {
            // load the applet id object and set it in result
            fileDescription.setFileId(AppletId.fromJson(file));

        } else if (file.has("fileDefinitionName")) {
            // set file definition reference
            fileDescription.setFileDefinition(ProjectFile.fromJson(file));
        }

        // valueOf matches constant names, which equal the state strings, so "deployed" maps to
        // deployed; an unknown string throws IllegalArgumentException and a missing key throws
        // JSONException.
        fileDescription.setState(FileState.valueOf(file.getString("fileStateSdk")));

        return fileDescription;
    }

    public ProjectFile getFileDefinition() {
        return fileDefinition;
    }

    public void setFileDefinition(ProjectFile fileDefinitionIdentifier) {
        this.fileDefinition = fileDefinitionIdentifier;
    }

    public void setState(FileState state) {
        this.state = state;
    }

    public void setFileId(AppletId fileName) {
        this.fileId = fileName;
    }

    public FileState getState() {
        return state;
    }

    public AppletId getFileId() {
        return fileId;
    }
}
