/*
 * Read access to a file's status, path, project id, byte id, definition and an untyped item list.
 */
package app.neon.model;

import java.util.List;

public interface NeonFileInfo {
    boolean hasFileId();
    boolean isActivated();
    boolean hasDefinition();
    String getDefinitionName();
    FileStatus getStatus();
    String getPath();
    long getProjectId();
    byte[] getFileId();

    List getItems();
}
