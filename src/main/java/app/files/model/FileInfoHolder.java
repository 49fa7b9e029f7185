/*
 * An immutable wrapper around one FileInfo, which may be null. It adds no behavior of its own.
 */
package app.files.model;

/**
 * Reference to the target (sub-)file of a reader operation.
 */
public class FileInfoHolder {

    private final FileInfo fileInfo;

    public FileInfoHolder(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }
}
