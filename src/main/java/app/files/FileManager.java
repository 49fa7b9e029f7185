/*
 * Mirrors the backend's list of files in memory and keeps storage and the plugin in step with it.
 * Updates and activation change a held FileRequest first. configure then derives keys and metadata
 * from the active flag, stores the file, passes it to the plugin when it has a file id, and
 * announces the change. Any FileRequest a caller passes is resolved to the held instance, so
 * changes never land on a caller's copy. Every public method is synchronized on the manager, which
 * guards the list.
 */
package app.files;

import app.files.model.FileInfo;
import app.files.model.FileRequest;
import app.model.AppletId;
import app.model.FileEntry;
import app.model.FileException;
import app.model.FileState;
import app.model.FileSyncState;
import app.model.ParamEntry;
import app.model.ParamType;
import app.model.ProjectFile;

import sdk.core.DatabaseHandle;
import sdk.core.ErrorCode;
import sdk.core.ErrorFactory;
import sdk.core.SdkCoreException;

import java.util.ArrayList;
import java.util.List;

/**
 * The neon files the SDK holds, as the backend's file sync reports them. They are kept through the
 * handle's storage (storeFile, removeFile, getEntries), and each file with a file id is configured
 * in the plugin (setFileState) with three flags: enabled on BLE (content), unless the backend's meta
 * rfInterfaceBleEnabled says 0, and activated, which makes it the active file (keys) and lets a
 * reader select it by its file id (metadata).
 */
public class FileManager {

    private final DatabaseHandle handle;
    /**
     * Holds the files in the order getEntries returned them after a load, with new files appended.
     * The list is only ever handed out as a copy.
     */
    private final List<FileRequest> files = new ArrayList<>();

    public FileManager(DatabaseHandle handle) {
        this.handle = handle;
    }

    /**
     * Loads the stored files and configures them in the plugin again, whose configuration lives in
     * memory only. A file the plugin does not take stays unconfigured, so checkFiles finds it.
     */
    public synchronized void loadFromStorage() throws FileManagerException {
        ArrayList stored;
        try {
            // Storage is read before the list is cleared, so a failed read leaves the previous
            // list untouched.
            stored = handle.getEntries();
        } catch (SdkCoreException e) {
            throw new FileManagerException(e.getError(), e);
        }
        files.clear();
        for (Object item : stored) {
            FileRequest file = (FileRequest) item;
            files.add(file);
            // A file known only by its definition has nothing the plugin can address, so it is
            // loaded but not configured.
            if (file.getFileId() != null) {
                try {
                    handle.setFileState(file);
                } catch (SdkCoreException e) {
                    // left to checkFiles
                }
            }
        }
    }

    public synchronized List getAll() throws FileManagerException {
        // Each getter returns a new list, so callers can iterate while the manager changes. The
        // FileRequest objects inside are the held ones, shared rather than copied.
        return new ArrayList<>(files);
    }

    public synchronized List getStoredFiles() {
        return new ArrayList<>(files);
    }

    public synchronized List getFileEntries() throws FileManagerException {
        return new ArrayList<>(files);
    }

    public synchronized FileRequest getFileByInfo(FileInfo info) throws FileManagerException {
        for (FileRequest file : files) {
            // Matching uses the project and file id numbers. A held file without an id never
            // matches, because equals with a null argument is false.
            if (info.equals(file.getFileId())) {
                return file;
            }
        }
        throw notFound("File not found: " + info.getProjectId() + "/" + info.getApplicationId());
    }

    public synchronized FileRequest getFileByName(AppletId id) throws FileManagerException {
        return getFileByInfo(new FileInfo(id.getProjectId(), id.getApplicationId()));
    }

    public synchronized FileRequest getFileByDefinition(ProjectFile definition) throws FileManagerException {
        FileRequest file = findByDefinition(definition);
        if (file == null) {
            throw notFound("File not found: " + definition.getProjectId() + "/" + definition.getFileDefinitionName());
        }
        return file;
    }

    /**
     * Only a deployed file with a file id can be activated.
     */
    public synchronized void setActive(FileRequest file, boolean active) throws FileManagerException {
        FileRequest held = held(file);
        // Deactivating is always allowed. Activating needs both a file id and the deployed state
        // from the last sync.
        if (active && (held.getFileId() == null || held.getState() != FileState.deployed)) {
            throw new FileManagerException(ErrorFactory.create(ErrorCode.WRONG_FILE_STATE, "File is not deployed"));
        }
        held.setActive(active);
        // The file is stored and reconfigured even if the flag did not change, so passing the
        // current value sends the state to the plugin again.
        configure(held);
    }

    public synchronized void activate(FileRequest file) throws FileManagerException {
        setActive(file, true);
    }

    /**
     * The file goes back to inactive and is configured in the plugin again.
     */
    public synchronized void resetStates(FileRequest file) throws FileManagerException {
        FileRequest held = held(file);
        held.setActive(false);
        configure(held);
    }

    /**
     * An active file the plugin does not hold: it is no longer active. The plugin is left as it is.
     */
    public synchronized void invalidate(FileRequest file) throws FileManagerException {
        FileRequest held = held(file);
        // Active, keys and metadata are cleared together, while content (the BLE flag) keeps its
        // value.
        held.setActive(false);
        held.setKeys(false);
        held.setMetadata(false);
        try {
            // A storage failure throws before onFileChanged, so listeners only hear of changes
            // that were stored.
            handle.storeFile(held);
        } catch (SdkCoreException e) {
            throw new FileManagerException(e.getError(), e);
        }
        handle.onFileChanged(held);
    }

    /**
     * Forgets the files held in memory; the storage is cleared by its owner.
     */
    public synchronized void clear() {
        files.clear();
    }

    /**
     * Applies one file of the backend's file sync: a new file is added, a known one takes the new
     * state and meta, a removed one is dropped and reported.
     */
    public synchronized void handleUpdate(FileSyncState update) throws FileManagerException {
        FileEntry entry = update.getFile();
        // The lookup runs before the removed check, so a removal entry with neither an id nor a
        // definition also fails with FILE_INVALID.
        FileRequest file = find(entry);
        try {
            if (entry.getState() == FileState.removed) {
                if (file != null) {
                    // heldIndex finds this exact object, which is then dropped from storage and
                    // reported as removed. A removed file that is not held is ignored.
                    files.remove(heldIndex(file));
                    handle.removeFile(file);
                    handle.onCardRemoved(file);
                }
                return;
            }
            if (file == null) {
                AppletId id = entry.getFileId();
                // A new file takes the entry's id if it has one (else null) plus its definition.
                // Content starts true, so a new file is enabled on BLE until meta says otherwise.
                file = new FileRequest(id == null ? null : new FileInfo(id.getProjectId(), id.getApplicationId()),
                        entry.getFileDefinition());
                file.setContent(true);
                files.add(file);
            }
            file.setState(entry.getState());
            if (update.isMetaPresent()) {
                for (Object item : update.getMetaList()) {
                    ParamEntry meta = (ParamEntry) item;
                    // Example: an rfInterfaceBleEnabled value of 0 sets content false, and 1 or
                    // any other non-zero value sets it true. A missing value, or any other system
                    // parameter, leaves content as it was.
                    Long value = meta.getValue() == null ? null : meta.getValue().getLongValue();
                    if (meta.getSystemParam() == ParamType.rfInterfaceBleEnabled && value != null) {
                        file.setContent(value != 0);
                    }
                }
            }
        } catch (SdkCoreException e) {
            throw new FileManagerException(e.getError(), e);
        }
        configure(file);
    }

    /**
     * The held files in the form of the backend's migration info.
     */
    public synchronized List getMigrationInfo() throws FileManagerException {
        List<app.model.FileRequest> infos = new ArrayList<>();
        for (FileRequest file : files) {
            app.model.FileRequest info = new app.model.FileRequest();
            if (file.getFileId() != null) {
                try {
                    info.setFileId(new AppletId(file.getFileId().getProjectId(), file.getFileId().getApplicationId()));
                } catch (FileException e) {
                    throw new FileManagerException(ErrorFactory.create(ErrorCode.FILE_CONVERSION_ERROR, "Invalid file id", e), e);
                }
            }
            info.setFileDefinition(file.getDefinition());
            info.setState(file.getState());
            infos.add(info);
        }
        return infos;
    }

    /**
     * Stores the file, configures it in the plugin and reports the change.
     */
    private void configure(FileRequest file) throws FileManagerException {
        // Keys and metadata always mirror active, so an inactive file is neither the active file
        // nor selectable by its id.
        file.setKeys(file.isActive());
        file.setMetadata(file.isActive());
        try {
            // Storage is written first. If setFileState then fails, the file stays stored but the
            // change is not announced.
            handle.storeFile(file);
            if (file.getFileId() != null) {
                handle.setFileState(file);
            }
        } catch (SdkCoreException e) {
            throw new FileManagerException(e.getError(), e);
        }
        handle.onFileChanged(file);
    }

    private FileRequest find(FileEntry entry) throws FileManagerException {
        // An entry with an id is looked up only by that id, and its definition is ignored even
        // when no id matches.
        if (entry.getFileId() != null) {
            AppletId id = entry.getFileId();
            FileInfo info = new FileInfo(id.getProjectId(), id.getApplicationId());
            for (FileRequest file : files) {
                if (info.equals(file.getFileId())) {
                    return file;
                }
            }
            return null;
        }
        if (entry.getFileDefinition() != null) {
            return findByDefinition(entry.getFileDefinition());
        }
        throw new FileManagerException(ErrorFactory.create(ErrorCode.FILE_INVALID, "File without id or definition"));
    }

    private FileRequest findByDefinition(ProjectFile definition) {
        for (FileRequest file : files) {
            ProjectFile held = file.getDefinition();
            if (held != null && held.getProjectId() == definition.getProjectId()
                    && held.getFileDefinitionName().equals(definition.getFileDefinitionName())) {
                return file;
            }
        }
        return null;
    }

    /**
     * The held file a caller's file stands for: the same object, or the one with its id or
     * definition.
     */
    private FileRequest held(FileRequest file) throws FileManagerException {
        int index = heldIndex(file);
        if (index == -1) {
            throw notFound("File not found");
        }
        return files.get(index);
    }

    private int heldIndex(FileRequest file) {
        for (int i = 0; i < files.size(); i++) {
            // Identity is tried first, so the held object itself always resolves to its own index.
            if (files.get(i) == file) {
                return i;
            }
        }
        if (file.getFileId() != null) {
            return files.indexOf(file);
        }
        // A file with neither an id nor a definition gives -1. Otherwise its definition is looked
        // up among the held files.
        return file.getDefinition() == null ? -1 : files.indexOf(findByDefinition(file.getDefinition()));
    }

    private static FileManagerException notFound(String message) {
        return new FileManagerException(ErrorFactory.create(ErrorCode.FILE_NOT_FOUND, message));
    }
}
