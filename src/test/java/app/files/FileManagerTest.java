/*
 * Tests that the files reported by the backend's sync survive a restart in both the SDK storage
 * and the plugin. A proxy DatabaseHandle forwards storage calls to a DatabaseInitializer and turns
 * setFileState into ReaderStore.addEntry. It also records onCardRemoved calls. start() builds a
 * new storage, plugin and FileManager over the same databases, and @Before deletes both databases
 * so that each test begins empty.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import app.common.DeviceInfo;
import app.files.model.FileRequest;
import app.files.model.OsType;
import app.files.model.PushKind;
import app.lc.ReaderStore;
import app.model.AppletId;
import app.model.FileState;
import app.model.FileSyncState;
import app.model.ProjectFile;
import app.nfc.InterfaceConfig;
import app.storage.RecordStoreHelper;

import common.RfInterfaces;
import common.SecurityCategory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.core.DatabaseHandle;
import sdk.core.ErrorCode;
import sdk.provisioning.DatabaseInitializer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * S4/S5: the files the backend's sync reports, as FileManager keeps them in the SDK storage and
 * configures them in the plugin, before and after a restart. The handle does what SdkManager's
 * methods do, without its backend and transports: storage calls on DatabaseInitializer, and the
 * plugin's configure (PluginServiceAdapter.register) on a ReaderStore.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    /**
     * The fixed device description the proxy returns for getDeviceInfo.
     */
    private static final DeviceInfo DEVICE = new DeviceInfo("3.2.0.0", "15", "Vendor", "Model", PushKind.UNKNOWN, "",
            new RfInterfaces(true, true, false, false), OsType.ANDROID, SecurityCategory.SW_PROTECTION);

    /**
     * storage and plugin are replaced on every start(). The proxy reads these fields at call time,
     * so every handle writes to the newest pair.
     */
    private DatabaseInitializer storage;
    private ReaderStore plugin;
    /**
     * Kept across the starts within one test; JUnit gives each test a new instance, so the list
     * begins empty.
     */
    private final List<FileRequest> removed = new ArrayList<>();

    @Before
    public void deleteStore() throws Exception {
        for (RecordStoreHelper helper : new RecordStoreHelper[]{
                RecordStoreHelper.getInstance(RuntimeEnvironment.getApplication(), "ARFAD", 1),
                RecordStoreHelper.getAltInstance(RuntimeEnvironment.getApplication(), "HFGRT", 1)}) {
            // The database is opened only to learn its file path and is closed before it is
            // deleted.
            File file = new File(helper.getWritableDatabase().getPath());
            helper.close();
            SQLiteDatabase.deleteDatabase(file);
        }
    }

    @Test
    public void syncedFilesTheirStatesAndTheActiveOneAreThereAfterARestart() throws Exception {
        FileManager files = start();
        files.handleUpdate(update("{projectId:4, fileId:1, fileStateSdk:deployInProgress, metaUpdate:false}"));
        // The second update moves file 1 to deployed and sets its HCE meta value to 0, which the
        // last assertions show has no effect on an active file.
        files.handleUpdate(update("{projectId:4, fileId:1, fileStateSdk:deployed, metaUpdate:true,"
                + " meta:[{systemParamName:rfInterfaceHceEnabled, longValue:0}]}"));
        // This file is known only by its definition name, with no file id yet, and stays in
        // requestAdd.
        files.handleUpdate(update("{projectId:4, fileDefinitionName:room, fileStateSdk:requestAdd, metaUpdate:false}"));
        files.handleUpdate(update("{projectId:4, fileId:2, fileStateSdk:deployed, metaUpdate:false}"));
        // Activation comes after file 1 is deployed; the second test shows that an earlier call is
        // refused.
        files.activate(files.getFileByName(new AppletId(4, 1)));
        // Removing file 2 reports one onCardRemoved and drops it from storage, so two files remain
        // after the restart: file 1 and "room".
        files.handleUpdate(update("{projectId:4, fileId:2, fileStateSdk:removed, metaUpdate:false}"));
        assertEquals(1, removed.size());

        FileManager restarted = start();
        assertEquals(2, restarted.getAll().size());
        FileRequest deployed = restarted.getFileByName(new AppletId(4, 1));
        assertEquals(FileState.deployed, deployed.getState());
        // Both the deployed state and the active flag must come back from storage, not only the
        // file list.
        assertTrue(deployed.isActive());
        assertEquals(FileState.requestAdd, restarted.getFileByDefinition(new ProjectFile(4, "room")).getState());
        // The plugin holds the active file again, so SdkManager.checkFiles keeps it active, and a
        // reader selects it by its id whatever its HCE meta says.
        InterfaceConfig entry = plugin.getEntry(new AppletId(4, 1));
        assertTrue(entry.isVisible());
        assertTrue(entry.isSecure());
        // Lookup by id must return the very same entry object that lookup by AppletId returned.
        assertSame(entry, plugin.findEntryById(1));
    }

    @Test
    public void onlyADeployedFileIsActivatedAndAnUnknownFileIsNotFound() throws Exception {
        FileManager files = start();
        // File 1 stays in deployInProgress, so activate must refuse it with WRONG_FILE_STATE.
        files.handleUpdate(update("{projectId:4, fileId:1, fileStateSdk:deployInProgress, metaUpdate:false}"));
        try {
            files.activate(files.getFileByName(new AppletId(4, 1)));
            fail();
        } catch (FileManagerException e) {
            assertEquals(ErrorCode.WRONG_FILE_STATE.getCode(), e.getError().getDetail().getCode());
        }
        // The refused activation left nothing active in storage. This start() also replaces
        // plugin, so the next check reads the plugin as rebuilt after the restart.
        assertFalse(start().getFileByName(new AppletId(4, 1)).isActive());
        // Nor may a reader select it by its id.
        assertNull(plugin.findEntryById(1));
        try {
            // files is still the first manager. An id the sync never reported throws
            // FILE_NOT_FOUND and does not return null.
            files.getFileByName(new AppletId(4, 3));
            fail();
        } catch (FileManagerException e) {
            assertEquals(ErrorCode.FILE_NOT_FOUND.getCode(), e.getError().getDetail().getCode());
        }
    }

    private static FileSyncState update(String json) throws Exception {
        // The JSON uses org.json's lenient syntax with unquoted keys and values.
        return FileSyncState.fromJson(new JSONObject(json));
    }

    /**
     * A start of the SDK: a new storage on the same databases, an empty plugin and the files
     * loaded.
     */
    private FileManager start() throws Exception {
        // Only the listed methods are handled. Any other call throws
        // UnsupportedOperationException, so an unexpected use of the handle fails the test.
        DatabaseHandle handle = (DatabaseHandle) Proxy.newProxyInstance(DatabaseHandle.class.getClassLoader(),
                new Class<?>[]{DatabaseHandle.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDeviceInfo":
                            return DEVICE;
                        case "storeFile":
                            storage.storeFile((FileRequest) args[0]);
                            return null;
                        case "removeFile":
                            storage.removeFile((FileRequest) args[0]);
                            return null;
                        case "getEntries":
                            return storage.getEntries();
                        case "setFileState":
                            FileRequest file = (FileRequest) args[0];
                            // The plugin entry is keyed by the file's project and application ids
                            // together with its content, keys and metadata. This call is how a
                            // restarted plugin comes to hold the active file again.
                            plugin.addEntry(new AppletId(file.getFileId().getProjectId(), file.getFileId().getApplicationId()),
                                    file.getContent(), file.getKeys(), file.getMetadata());
                            return null;
                        case "onCardRemoved":
                            removed.add((FileRequest) args[0]);
                            return null;
                        case "onFileChanged":
                        // These notifications have no effect the tests check, so they are ignored.
                        case "resetDeviceInfos":
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        // The storage gets the same handle that delegates back to it, and it must be initialized
        // before loadFromStorage reads through getEntries.
        storage = new DatabaseInitializer(RuntimeEnvironment.getApplication(), handle);
        storage.initialize();
        plugin = new ReaderStore();
        FileManager files = new FileManager(handle);
        files.loadFromStorage();
        return files;
    }
}
