/*
 * A mutable record of one held file. Its id and definition are fixed at construction, while the
 * state, active flag and plugin flags change in place. FileManager keeps the flags consistent by
 * setting keys and metadata from active before it stores the file.
 */
package app.files.model;

import app.model.FileState;
import app.model.ProjectFile;

/**
 * A neon file held by the SDK: its id, its file definition, its backend state, whether it is
 * active, and the three flags the plugin is configured with: content (enabled on BLE), keys (the
 * active file) and metadata (a reader may select it by its file id).
 * Two requests are equal when their file ids are.
 */
public class FileRequest {

    /**
     * Null for a file known only by its definition.
     */
    private final FileInfo fileId;
    private final ProjectFile definition;
    /**
     * Null until FileManager sets it from a sync update.
     */
    private FileState state;
    private boolean active;
    private boolean content;
    private boolean keys;
    private boolean metadata;

    public FileRequest(FileInfo fileId, ProjectFile definition) {
        this.fileId = fileId;
        this.definition = definition;
    }

    public FileInfo getFileId() {
        return fileId;
    }

    public ProjectFile getDefinition() {
        return definition;
    }

    public FileState getState() {
        return state;
    }

    public void setState(FileState state) {
        this.state = state;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getContent() {
        return content;
    }

    public void setContent(boolean content) {
        this.content = content;
    }

    public boolean getKeys() {
        return keys;
    }

    public void setKeys(boolean keys) {
        this.keys = keys;
    }

    public boolean getMetadata() {
        return metadata;
    }

    public void setMetadata(boolean metadata) {
        this.metadata = metadata;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileRequest)) return false;
        FileRequest other = (FileRequest) o;
        // Only the file id counts, so two requests without an id are equal whatever their
        // definitions or states. State changes never affect equality or the hash.
        return fileId == null ? other.fileId == null : fileId.equals(other.fileId);
    }

    @Override
    public int hashCode() {
        return fileId == null ? 0 : fileId.hashCode();
    }
}
