/*
 * Declares the events a BaseCallback implementer receives when a reader reads or writes a file or
 * sub-file, when an add or remove request finishes, and when a file's info changes.
 */
package app.neon.callbacks;

import app.neon.model.NeonFileInfo;
import app.neon.model.ResultStatus;
import app.neon.model.SecureFile;
import app.neon.model.TransportType;

/**
 * Reader events also report the transport; request results and file changes do not.
 */
public interface FileCallback extends BaseCallback {
    void onReaderWrite(NeonFileInfo fileInfo, TransportType type);

    void onRequestRemoveFileDone(ResultStatus resultStatus);

    void onReaderRead(NeonFileInfo fileInfo, TransportType type);

    /**
     * Sub-file events pass the SecureFile together with a NeonFileInfo, so both arrive in one
     * call.
     */
    void onReaderWriteSubFile(SecureFile subFile, NeonFileInfo fileInfo, TransportType type);

    void onRequestAddFileDone(ResultStatus resultStatus);

    void onFileChanged(NeonFileInfo fileInfo);

    void onReaderReadSubFile(SecureFile subFile, NeonFileInfo fileInfo, TransportType type);
}
