package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Name of a file: the project id and the file (application) id. Its JSON form is
 * {"projectId", "fileId"}; its name is that JSON text.
 */
public class AppletId {

    private final long projectId;
    private final long applicationId;

    /**
     * @throws FileException when an id is negative
     */
    public AppletId(long projectId, long applicationId) throws FileException {
        if (projectId < 0 || applicationId < 0) {
            throw new FileException("Invalid file name: " + projectId + "/" + applicationId);
        }
        this.projectId = projectId;
        this.applicationId = applicationId;
    }

    public static AppletId fromJson(JSONObject json) throws JSONException {
        try {
            return new AppletId(json.getLong("projectId"), json.getLong("fileId"));
        } catch (FileException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public static AppletId parse(JSONObject json) throws FileException {
        try {
            return fromJson(json);
        } catch (JSONException e) {
            throw new FileException(e.getMessage(), e);
        }
    }

    public static JSONObject toName(AppletId id) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("projectId", id.projectId);
        json.put("fileId", id.applicationId);
        return json;
    }

    public static JSONObject toFileName(AppletId id) throws FileException {
        try {
            return toName(id);
        } catch (JSONException e) {
            throw new FileException(e.getMessage(), e);
        }
    }

    public String getName() throws FileException {
        return toFileName(this).toString();
    }

    public long getProjectId() {
        return projectId;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public long getId() {
        return applicationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppletId)) return false;
        AppletId other = (AppletId) o;
        return projectId == other.projectId && applicationId == other.applicationId;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(projectId) + Long.hashCode(applicationId);
    }
}
