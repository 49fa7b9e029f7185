/*
 * Identifies a file definition inside a project by project id and definition name, converting to
 * and from a flat JSON object with the same two keys.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectFile {
    private long projectId;
    private String fileDefinitionName;

    public ProjectFile(long projectId, String fileDefinitionName) {
        this.setProjectId(projectId);
        this.setFileDefinitionName(fileDefinitionName);
    }

    public static ProjectFile fromJson(JSONObject jsonEntry) throws JSONException {
        // Both keys are required; getLong and getString throw JSONException when one is missing.
        long resultProjectId = jsonEntry.getLong("projectId");
        String resultFileDefinitionName = jsonEntry.getString("fileDefinitionName");

        return new ProjectFile(resultProjectId, resultFileDefinitionName);
    }

    /**
     * Output keys match fromJson, so toJson followed by fromJson yields the same project id and
     * name.
     */
    public static JSONObject toJson(ProjectFile entry) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("projectId", entry.getProjectId());
        root.put("fileDefinitionName", entry.getFileDefinitionName());
        return root;
    }

    public String getFileDefinitionName() {
        return fileDefinitionName;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public void setFileDefinitionName(String fileDefinitionName) {
        this.fileDefinitionName = fileDefinitionName;
    }

    public long getProjectId() {
        return projectId;
    }
}
