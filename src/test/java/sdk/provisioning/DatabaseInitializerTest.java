/*
 * Tests that DatabaseInitializer keeps SDK state in two record stores across restarts. Before each
 * test both stores are deleted and a new SdkManager is started, which creates them. start opens a
 * DatabaseInitializer with that core as its handle, and restart first closes both helpers so that
 * the next open reads from disk. The tests cover registration values and stored files, the LC
 * message queue's marking, deletion and capacity, the built-in root certificates, and a store
 * whose magic word record does not match.
 */
package sdk.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import app.files.model.FileInfo;
import app.files.model.FileRequest;
import app.files.model.LcMessage;
import app.model.Destination;
import app.model.FileState;
import app.model.ProjectFile;
import app.model.Source;
import app.storage.RecordStoreHelper;

import common.SecurityCategory;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import plugin.types.InterfaceKind;

import sdk.core.ErrorCode;
import sdk.core.SdkCoreException;
import sdk.core.SdkManager;

import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * S10: the SDK's stored state survives a restart. The SDK core's first run creates the store; a
 * restart closes both databases and opens them with a new DatabaseInitializer, the core as its
 * handle, as SdkManager.initialize does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseInitializerTest {

    /**
     * The SDK core, started on a new store: its first run creates the store, and it is the handle
     * of every later open.
     */
    private SdkManager core;

    @Before
    public void startCoreOnANewStore() throws Exception {
        // Each helper is opened to learn its file path, then closed, and its database deleted, so
        // every test starts with no stored state.
        for (RecordStoreHelper helper : helpers()) {
            File file = new File(helper.getWritableDatabase().getPath());
            helper.close();
            SQLiteDatabase.deleteDatabase(file);
        }
        // Starting the core on the empty store is its first run, and that run creates the store.
        core = startCore();
    }

    @Test
    public void firstRunCreatesTheStoreAndASecondOpenReadsBackRegistrationAndFiles() throws Exception {
        DatabaseInitializer opened = start();
        // A newly created store is software-protected and not registered.
        assertEquals(SecurityCategory.SW_PROTECTION, opened.getProtectionLevel());
        assertFalse(opened.isRegistered());
        assertEquals("AAAAAAAAAAA=", opened.getDeviceId());

        // What SdkManager.performRegistration and storeFile write.
        opened.setRegistered(true);
        opened.setInstanceId("instance-1");
        opened.setDeviceId("AQIDBAUGBwg=");
        opened.setMobileAppId(42L);
        opened.setPushToken("push-token");
        opened.setCounter(7L);
        FileRequest file = new FileRequest(new FileInfo(5, 9), new ProjectFile(5, "room"));
        file.setState(FileState.deployed);
        file.setActive(true);
        opened.storeFile(file);

        // Every value written above must come back after both databases are closed and opened
        // again.
        DatabaseInitializer reopened = restart();
        assertTrue(reopened.isRegistered());
        assertEquals("instance-1", reopened.getInstanceId());
        assertEquals("AQIDBAUGBwg=", reopened.getDeviceId());
        assertEquals(42L, reopened.getMobileAppId());
        assertEquals("push-token", reopened.getPushToken());
        assertEquals(7L, reopened.getCounter());
        // The test never sets the model, yet it reads back as Build.MODEL.
        assertEquals(Build.MODEL, reopened.getModel());
        ArrayList<FileRequest> files = reopened.getEntries();
        assertEquals(1, files.size());
        // The stored file equals the one written, and its state, active flag and definition name
        // survive as well.
        assertEquals(file, files.get(0));
        assertTrue(files.get(0).isActive());
        assertEquals(FileState.deployed, files.get(0).getState());
        assertEquals("room", files.get(0).getDefinition().getFileDefinitionName());
    }

    @Test
    public void lcQueueInsertsMarksWithinItsCapAndDeletesTheMarked() throws Exception {
        DatabaseInitializer storage = start();
        for (int i = 0; i < 3; i++) {
            // Three messages, each with a 250,000-byte payload.
            storage.storeLcMessage(new LcMessage(1, 1, Source.HOST, Destination.LCPROJ, new FileInfo(5, 9), 42L,
                    "instance-1", InterfaceKind.BLE_PERIPHERAL, new byte[250_000]));
        }
        // The restart comes first, so the count is read from the database.
        storage = restart();
        assertEquals(3, storage.countLcMessages());

        // MessageBuffer marks at most 800 KB: two of the three messages fit.
        assertEquals(2, storage.markLcMessages(800 * 1024));
        // getMarkedLcMessages returns only the marked messages, with source and destination as
        // lower-case text and the file id under fileInfo.
        JSONArray pending = storage.getMarkedLcMessages();
        assertEquals(2, pending.length());
        assertEquals("host", pending.getJSONObject(0).getString("source"));
        assertEquals("lcproj", pending.getJSONObject(0).getString("destination"));
        assertEquals(9, pending.getJSONObject(0).getJSONObject("fileInfo").getLong("fileId"));

        // Deletion removes only the two marked messages, leaving the unmarked third one and
        // nothing marked.
        assertEquals(2, storage.deleteMarkedLcMessages());
        assertEquals(1, storage.countLcMessages());
        assertEquals(0, storage.getMarkedLcMessages().length());
    }

    @Test
    public void lcQueueOfTheCoreRefusesAMessagePastItsCap() throws Exception {
        DatabaseInitializer storage = start();
        storage.setRegistered(true);
        storage.storeLcMessage(new LcMessage(1, 1, Source.HOST, Destination.LCPROJ, new FileInfo(5, 9), 42L,
                "instance-1", InterfaceKind.BLE_PERIPHERAL, new byte[1]));
        // 49998 copies of that message in one statement, then a restart reloads the stored count.
        helpers()[1].getWritableDatabase().execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 "
                + "FROM n WHERE i < 49998) INSERT INTO OWPAC (val4, record) SELECT val4, record FROM OWPAC, n");
        // The restarted core loads the stored count of 49999 while it starts.
        SdkManager restarted = startCore();

        // As PluginEventForwarder.storeLcMessage stores a reader's LC message: the 50000th fits.
        restarted.storeReaderLcMessage(new byte[1], InterfaceKind.BLE_PERIPHERAL, new FileInfo(5, 9));
        try {
            // A 50001st message is refused with LC_MESSAGE_TO_BACKEND_QUEUE_FULL, and the counter
            // stays at 50000.
            restarted.storeReaderLcMessage(new byte[1], InterfaceKind.BLE_PERIPHERAL, new FileInfo(5, 9));
            fail();
        } catch (SdkCoreException e) {
            assertEquals(ErrorCode.LC_MESSAGE_TO_BACKEND_QUEUE_FULL.getCode(), e.getError().getDetail().getCode());
        }
        assertEquals(50000, restarted.getLcMessageCounter());
    }

    @Test
    public void builtInRootCertificatesAreStoredAndReadBack() throws Exception {
        // The certificates are read after a restart, so they come from the store.
        Certificate[] certificates = restart().getCertificates();
        assertEquals(6, certificates.length);
        Set<Object> subjects = new HashSet<>();
        for (Certificate certificate : certificates) {
            X509Certificate root = (X509Certificate) certificate;
            // Subject equal to issuer makes each certificate self-issued, as a root is, and the
            // set then proves that all six are distinct.
            assertEquals(root.getSubjectX500Principal(), root.getIssuerX500Principal());
            subjects.add(root.getSubjectX500Principal());
        }
        assertEquals(6, subjects.size());
    }

    @Test
    public void storeWhoseMagicWordDoesNotMatchIsRefusedAndRebuilt() throws Exception {
        DatabaseInitializer opened = start();
        // Values are stored first so that their loss after the refused open can be seen.
        opened.setRegistered(true);
        opened.setInstanceId("instance-1");
        // Both helpers are closed before the raw update so that it goes directly to the file.
        for (RecordStoreHelper helper : helpers()) {
            helper.close();
        }
        // Another value of the same table, so it decrypts but is not the magic word.
        helpers()[0].getWritableDatabase().execSQL("UPDATE SDK_CONFIG SET record = "
                + "(SELECT record FROM SDK_CONFIG WHERE id = 'label') WHERE id = 'kSdkConfigDataMagicWord'");

        // The open finds the magic word mismatch and starts over: the store is not registered and
        // the instance id is back to NOT SET.
        DatabaseInitializer refused = restart();
        assertFalse(refused.isRegistered());
        assertEquals("NOT SET", refused.getInstanceId());

        // The rebuilt store works normally, and a new value survives another restart.
        refused.setInstanceId("instance-2");
        assertEquals("instance-2", restart().getInstanceId());
    }

    /** A new SDK core on the stored state, as after a restart of the app. */
    private static SdkManager startCore() throws Exception {
        // Every start sets the context, initialises the components, then calls initialize with
        // fixed values; after a restart it loads the store that already exists.
        SdkManager started = new SdkManager();
        started.setContext(RuntimeEnvironment.getApplication());
        started.initializeComponents();
        started.initialize(7L, "user", "password", "https://localhost:1/");
        return started;
    }

    private DatabaseInitializer start() throws Exception {
        // The running core is passed as the handle, so this DatabaseInitializer opens the same
        // stores.
        DatabaseInitializer storage = new DatabaseInitializer(RuntimeEnvironment.getApplication(), core);
        storage.initialize();
        return storage;
    }

    private DatabaseInitializer restart() throws Exception {
        // Closing both helpers drops their open connections, so start opens the files again.
        for (RecordStoreHelper helper : helpers()) {
            helper.close();
        }
        return start();
    }

    private static RecordStoreHelper[] helpers() {
        Context context = RuntimeEnvironment.getApplication();
        // ARFAD, at index 0, holds SDK_CONFIG and HFGRT, at index 1, holds OWPAC; both are opened
        // at version 1.
        return new RecordStoreHelper[]{RecordStoreHelper.getInstance(context, "ARFAD", 1),
                RecordStoreHelper.getAltInstance(context, "HFGRT", 1)};
    }
}
