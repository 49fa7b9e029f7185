package app.sdkstatus;

import app.files.model.FileInfo;
import app.model.ProjectFile;
import app.neon.model.FileStatus;
import app.neon.model.NeonFileInfo;

import sdk.core.ErrorFactory;

import java.util.Collections;
import java.util.List;

/**
 * A neon file as the public API shows it. The file is identified by its id (hasFileId: project id
 * in getProjectId, file id as eight big-endian bytes in getFileId) or by its file definition
 * (hasDefinition: project id in getProjectId, definition name in getDefinitionName). isActivated
 * tells whether the file is activated.
 */
public class NeonFileImpl implements NeonFileInfo {

    private final FileInfo fileId;
    private final ProjectFile definition;
    private final FileStatus status;
    private boolean activated;

    public NeonFileImpl(FileInfo fileId, ProjectFile definition, FileStatus status, boolean activated) {
        this.fileId = fileId;
        this.definition = definition;
        this.status = status;
        this.activated = activated;
    }

    public void setActive(boolean activated) {
        this.activated = activated;
    }

    @Override
    public boolean hasFileId() {
        return fileId != null;
    }

    @Override
    public boolean isActivated() {
        return activated;
    }

    @Override
    public boolean hasDefinition() {
        return definition != null;
    }

    @Override
    public String getDefinitionName() {
        return definition != null ? definition.getFileDefinitionName() : null;
    }

    @Override
    public FileStatus getStatus() {
        return status;
    }

    /**
     * The file id as text (project id and file id), or else the definition as text.
     */
    @Override
    public String getPath() {
        if (fileId == null) {
            return definition.getProjectId() + "/" + definition.getFileDefinitionName();
        }
        return fileId.getProjectId() + "/" + fileId.getApplicationId();
    }

    @Override
    public long getProjectId() {
        return fileId != null ? fileId.getProjectId() : definition.getProjectId();
    }

    @Override
    public byte[] getFileId() {
        return fileId != null ? ErrorFactory.longToBytes(fileId.getApplicationId()) : null;
    }

    /**
     * One item: the file definition name.
     */
    @Override
    public List getItems() {
        return Collections.singletonList(getDefinitionName());
    }

    @Override
    public String toString() {
        return "NeonFile " + getPath() + " " + getDefinitionName() + " " + status + (activated ? " activated" : "");
    }
}
