/*
 * Every call except getMetadataVersion may throw ParseException. The raw List of getFileRequests
 * carries no element type, so callers must cast each item themselves.
 */
package store;

import app.model.FileSyncState;

import common.ParseException;

import java.util.List;

/**
 * The file side of the SDK seen by a file synchronization: the stored metadata version, the
 * migration information of the stored files, and the file states the backend sends.
 */
public interface FileStore {

    long getMetadataVersion();

    void setMetadataVersion(long metadataVersion) throws ParseException;

    /**
     * @return the stored files as app.model.FileRequest items
     */
    List getFileRequests() throws ParseException;

    void saveFileInfo(FileSyncState fileInfo) throws ParseException;
}
