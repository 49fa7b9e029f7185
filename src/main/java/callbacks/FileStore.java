/*
 * Exposes the SDK core's file state to a file synchronization. The metadata version is read from
 * the handle's timestamp and written through its counter. Pending file requests come from the
 * migration info, and each synced file state is passed on to the handle. Core failures become
 * ParseException with the core's ErrorInfo; reading the version is the only call that cannot fail.
 */
package callbacks;

import app.model.FileSyncState;

import common.ParseException;

import sdk.core.DatabaseHandle;
import sdk.core.SdkCoreException;

import java.util.List;

/**
 * The SDK core's files and metadata version, as a file synchronization reads and updates them.
 */
public class FileStore implements store.FileStore {

    private final DatabaseHandle handle;

    public FileStore(DatabaseHandle handle) {
        this.handle = handle;
    }

    @Override
    public long getMetadataVersion() {
        return handle.getTimestamp();
    }

    @Override
    public void setMetadataVersion(long metadataVersion) throws ParseException {
        try {
            handle.setCounter(metadataVersion);
        } catch (SdkCoreException e) {
            throw new ParseException(e.getError(), e);
        }
    }

    @Override
    public List getFileRequests() throws ParseException {
        try {
            return handle.getMigrationInfo();
        } catch (SdkCoreException e) {
            throw new ParseException(e.getError(), e);
        }
    }

    @Override
    public void saveFileInfo(FileSyncState fileInfo) throws ParseException {
        try {
            handle.handleFileUpdate(fileInfo);
        } catch (SdkCoreException e) {
            throw new ParseException(e.getError(), e);
        }
    }
}
