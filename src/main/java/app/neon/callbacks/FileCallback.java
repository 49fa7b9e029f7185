package app.neon.callbacks;

import app.neon.model.NeonFileInfo;
import app.neon.model.ResultStatus;
import app.neon.model.SecureFile;
import app.neon.model.TransportType;

/**
 * File events that change presence or contents also report the transport; request, reset and
 * activation events do not.
 */
public interface FileCallback extends BaseCallback {
    void onFileAdded(NeonFileInfo fileInfo, TransportType type);

    void onFileRequested(ResultStatus rq_status);

    void onFileRemoved(NeonFileInfo fileInfo, TransportType type);

    void onFileUpdated(SecureFile file, NeonFileInfo status, TransportType type);

    void onFileReset(ResultStatus rq_status);

    void onFileActivated(NeonFileInfo neon_file);

    void onFileSynced(SecureFile secureFile, NeonFileInfo neonFileInfo, TransportType type);
}
