package app.sdkstatus;

import app.files.model.FileInfo;
import app.files.model.FileInfoHolder;
import app.files.model.FileRequest;
import app.model.FileState;
import app.neon.model.FileStatus;
import app.neon.model.NeonFileInfo;
import app.neon.model.SecureFile;

/**
 * Turns the SDK's held files into the public file types.
 */
public abstract class FileMapper {

    public static NeonFileInfo toFileInfo(FileRequest file) {
        return new NeonFileImpl(file.getFileId(), file.getDefinition(), toFileStatus(file.getState()), file.isActive());
    }

    public static SecureFile toSecureFile(FileInfoHolder holder) {
        FileInfo info = holder.getFileInfo();
        return new SecureFile(info.getProjectId(), info.getApplicationId());
    }

    private static FileStatus toFileStatus(FileState state) {
        switch (state) {
            case deployed:
                return FileStatus.DEPLOYED;
            case deployInProgress:
                return FileStatus.DEPLOY_IN_PROGRESS;
            case removed:
                return FileStatus.REMOVED;
            case removeInProgress:
                return FileStatus.REMOVE_IN_PROGRESS;
            case rejected:
                return FileStatus.REJECTED;
            case requestAdd:
                return FileStatus.REQUEST_ADD;
            case requestRemove:
                return FileStatus.REQUEST_REMOVE;
            default:
                return FileStatus.AVAILABLE;
        }
    }
}
