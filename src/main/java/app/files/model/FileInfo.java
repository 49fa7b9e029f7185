/*
 * An immutable pair of project id and file id. It is compared and hashed on both numbers so it can
 * serve as a lookup key, and it is written to JSON under projectId and fileId.
 */
package app.files.model;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.ErrorFactory;

/**
 * Id of a file held by the SDK: the project id and the file (application) id.
 */
public class FileInfo {

    private final long projectId;
    private final long applicationId;

    public FileInfo(long projectId, long applicationId) {
        this.projectId = projectId;
        this.applicationId = applicationId;
    }

    /**
     * @param applicationId the file id as eight big-endian bytes
     */
    public FileInfo(long projectId, byte[] applicationId) {
        // The array goes through ErrorFactory.bytesToLong and is not kept.
        this(projectId, ErrorFactory.bytesToLong(applicationId));
    }

    public static JSONObject toJson(FileInfo info) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("projectId", info.projectId);
        // The application id is written under the key fileId, not applicationId.
        json.put("fileId", info.applicationId);
        return json;
    }

    public long getProjectId() {
        return projectId;
    }

    public long getApplicationId() {
        return applicationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileInfo)) return false;
        FileInfo other = (FileInfo) o;
        return projectId == other.projectId && applicationId == other.applicationId;
    }

    @Override
    public int hashCode() {
        // Example: ids 1 and 2 give 31 * 1 + 2 = 33. Equal pairs always hash alike, because both
        // fields feed the hash.
        return 31 * Long.hashCode(projectId) + Long.hashCode(applicationId);
    }
}
