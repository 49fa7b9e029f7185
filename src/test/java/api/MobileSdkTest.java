/*
 * Robolectric tests that drive the whole SDK through MobileSdk against an HTTPS backend served
 * in-process by StandInServer. setUp turns Bluetooth on in the shadow adapter, adds one door file
 * to the backend data, pins the server's certificate, deletes the SDK's two databases and creates
 * a fresh SDK. One dynamic Proxy acts as every callback type and records each event, and await
 * polls for those events while pumping the main looper. register and synchronize combine these
 * steps into the flows the tests share. core reaches the DatabaseHandle by reflection so tests can
 * inject reader and transport events.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import testsupport.ShadowCertificateSource;
import app.files.model.FileInfo;
import app.neon.callbacks.FileCallback;
import app.neon.callbacks.RfInterfaceCallback;
import app.neon.callbacks.SecureElementCallback;
import app.neon.callbacks.SessionCallback;
import app.neon.callbacks.TransactionCallback;
import app.neon.model.Channel;
import app.neon.model.FileStatus;
import app.neon.model.NeonFileInfo;
import app.neon.model.PushType;
import app.neon.model.ResultInfo;
import app.neon.model.ResultStatus;
import app.neon.model.TransportType;
import app.storage.RecordStoreHelper;

import error.SdkException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;

import plugin.types.InterfaceKind;
import plugin.types.InterfaceStatus;

import sdk.core.DatabaseHandle;

import stubs.SdkBackendStandIn;
import stubs.ShadowGattServerLink;
import stubs.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's jobs through MobileSdk as MobileSdkFactory.create returns it, against the SDK backend
 * stand-in, on a phone whose Bluetooth is on. The SDK pins the certificates of its certificate
 * store; here that store's source hands out the stand-in's certificate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "app.cert",
        shadows = {ShadowGattServerLink.class, ShadowCertificateSource.class})
public class MobileSdkTest {

    // The key of this phone's registration in the backend data, also passed to
    // initiateRegistration.
    private static final String PHONE = "4915100000001";
    private static final long MOBILE_APP_ID = 1001;
    // PROJECT and FILE identify the door file; its path is "7001/5".
    private static final long PROJECT = 7001;
    private static final long FILE = 5;

    private final Application app = RuntimeEnvironment.getApplication();
    // Events are added from SDK threads while await iterates and removes, and copy-on-write
    // iteration tolerates both.
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    // One object implements all five callback interfaces, so it can be passed as whichever one an
    // add or remove call expects.
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{RfInterfaceCallback.class,
            SessionCallback.class, FileCallback.class, SecureElementCallback.class, TransactionCallback.class},
            (proxy, method, args) -> {
                // The Object methods are answered here so the SDK's listener lists can find and
                // remove the proxy by identity; returning null for equals or hashCode would throw
                // NullPointerException on unboxing.
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return "listener";
                    default:
                        // Every callback method is void, so null is a valid return; the arguments
                        // are recorded for await to hand back.
                        events.add(new Object[]{method.getName(), args});
                        return null;
                }
            });
    private StandInServer server;
    private SdkBackendStandIn backend;
    private MobileSdk sdk;

    @Before
    public void setUp() throws Exception {
        // The backend client keeps the pinned certificates in a "BKS" key store.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // The SDK sees Bluetooth on and enabled, multiple advertisement supported, and the three
        // runtime Bluetooth permissions granted.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setState(BluetoothAdapter.STATE_ON);
        shadowAdapter.setEnabled(true);
        shadowAdapter.setIsMultipleAdvertisementSupported(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE);

        // The phone's registration gets one door file by its id, besides the data file's own.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/backend.json")), StandardCharsets.UTF_8));
        // With this entry, the backend data yields three files after a sync, the figure the file
        // tests assert.
        data.getJSONObject("registrations").getJSONObject(PHONE).getJSONArray("files")
                .put(new JSONObject().put("projectId", PROJECT).put("fileId", FILE).put("fileStateSdk", "deployed"));
        server = new StandInServer(0);
        backend = new SdkBackendStandIn(data);
        server.mount(SdkBackendStandIn.PATH, backend);
        // Set before create so the SDK built below trusts this server's certificate.
        ShadowCertificateSource.pinned = server.getCertificate();

        // The SDK's store of an earlier test is dropped.
        for (RecordStoreHelper helper : new RecordStoreHelper[]{RecordStoreHelper.getInstance(app, "ARFAD", 1),
                RecordStoreHelper.getAltInstance(app, "HFGRT", 1)}) {
            // getWritableDatabase opens or creates the database just to learn its file path; the
            // helper is closed before the file is deleted, so every test starts unregistered and
            // with no files.
            File file = new File(helper.getWritableDatabase().getPath());
            helper.close();
            SQLiteDatabase.deleteDatabase(file);
        }
        sdk = create();
    }

    @After
    public void tearDown() {
        // Stops the server after every test, whether the test passed or failed.
        server.stop();
    }

    /** A new SDK on this phone's storage, as after a restart of the app. */
    private MobileSdk create() throws Exception {
        // Clearing SdkManager's static field instance lets MobileSdkFactory.create build a new
        // manager. The databases are left alone, so the new SDK reads the state of the old one.
        Field instance = app.sdk.SdkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return MobileSdkFactory.create(app);
    }

    private void start() throws SdkException {
        // Points the SDK at the in-process server through its base URL.
        sdk.start(MOBILE_APP_ID, "stand-in-app", "stand-in-secret", server.getBaseUrl());
    }

    /** The core behind the facade, as the plugin and backend reach it. */
    private DatabaseHandle core() throws Exception {
        // Reads the private field sdk of the object MobileSdk is, which holds the core.
        Field core = app.sdk.SdkManager.class.getDeclaredField("sdk");
        core.setAccessible(true);
        return (DatabaseHandle) core.get(sdk);
    }

    /** The arguments of the next event of that name the listener gets. */
    private Object[] await(String name) throws InterruptedException {
        // At most 1000 rounds, each running main-looper tasks for 10 ms of virtual time and then
        // sleeping 10 ms of real time, so the wait fails after roughly 10 s. The first matching
        // event is removed, so a second await for the same name waits for a new one.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Object[] event : events) {
                if (event[0].equals(name)) {
                    events.remove(event);
                    return (Object[]) event[1];
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name);
    }

    private ResultStatus awaitStatus(String name) throws InterruptedException {
        // The ResultStatus is the first argument of every …Done event the tests await.
        return (ResultStatus) await(name)[0];
    }

    private void register() throws Exception {
        sdk.addRfInterfaceCallback((RfInterfaceCallback) listener);
        start();
        // The backend is asked for the SMS code only after initiation succeeds, because the code
        // exists only from then on.
        sdk.initiateRegistration(PHONE, Channel.SMS, "push-token", PushType.FCM);
        assertTrue(awaitStatus("onInitiateRegistrationDone").isSuccess());
        sdk.register(backend.getSmsCode(PHONE));
        assertTrue(awaitStatus("onRegisterDone").isSuccess());
    }

    private void synchronize() throws Exception {
        // Waits for onSynchronizeStarted before onSynchronizeDone, so both events are taken off
        // the list.
        sdk.synchronize();
        await("onSynchronizeStarted");
        assertTrue(awaitStatus("onSynchronizeDone").isSuccess());
    }

    private NeonFileInfo doorFile() throws SdkException {
        for (Object file : sdk.getNeonFiles()) {
            // Picks out the door file by its "project/file" path, here "7001/5".
            if (((NeonFileInfo) file).getPath().equals(PROJECT + "/" + FILE)) {
                return (NeonFileInfo) file;
            }
        }
        throw new AssertionError("no door file");
    }

    private static int errorCode(SdkException e) throws Exception {
        // Reads the private error field of SdkException to get at the numeric detail code.
        Field status = SdkException.class.getDeclaredField("error");
        status.setAccessible(true);
        return ((ResultStatus) status.get(e)).getDetails().getCode();
    }

    @Test
    public void callsBeforeStartFailThenStartOpensTheSdk() throws Exception {
        // Before start, calls throw NOT_STARTED and isStarted reports false.
        SdkException notStarted = assertThrows(SdkException.class, () -> sdk.getNeonFiles());
        assertEquals(ResultInfo.ErrorCode.NOT_STARTED.getCode(), errorCode(notStarted));
        assertFalse(sdk.isStarted());

        start();

        assertTrue(sdk.isStarted());
        assertFalse(sdk.isRegistered());
        assertTrue(sdk.getNeonFiles().isEmpty());
    }

    @Test
    public void registrationTakesTheSmsCode() throws Exception {
        sdk.addRfInterfaceCallback((RfInterfaceCallback) listener);
        start();
        sdk.initiateRegistration(PHONE, Channel.SMS, "push-token", PushType.FCM);
        assertTrue(awaitStatus("onInitiateRegistrationDone").isSuccess());

        // Picks a code that surely differs from the real one: "111111" if the real code is
        // "000000", otherwise "000000".
        sdk.register("000000".equals(backend.getSmsCode(PHONE)) ? "111111" : "000000");
        assertFalse(awaitStatus("onRegisterDone").isSuccess());
        assertFalse(sdk.isRegistered());
        sdk.register(backend.getSmsCode(PHONE));

        assertTrue(awaitStatus("onRegisterDone").isSuccess());
        assertTrue(sdk.isRegistered());
    }

    @Test
    public void unregisterForgetsTheRegistrationAndCallsWhileUnregisteredFail() throws Exception {
        register();
        // Read while still registered, so the backend can be asked about this instance after
        // unregistering.
        String instanceId = core().getInstanceId();

        sdk.unregister();

        assertTrue(awaitStatus("onUnregisterDone").isSuccess());
        assertFalse(sdk.isRegistered());
        assertFalse(backend.isRegistered(instanceId));
        // A second unregister does not throw; the failure arrives as SDK_NOT_REGISTERED in
        // onUnregisterDone.
        sdk.unregister();
        assertEquals(ResultInfo.ErrorCode.SDK_NOT_REGISTERED.getCode(), awaitStatus("onUnregisterDone").getDetails().getCode());
        // Interface calls made while unregistered fail at once by throwing, not through a
        // callback.
        SdkException unregistered = assertThrows(SdkException.class, () -> sdk.setRfInterfaceActive(TransportType.BLE_CENTRAL, true));
        assertEquals(ResultInfo.ErrorCode.SDK_NOT_REGISTERED.getCode(), errorCode(unregistered));
    }

    @Test
    public void synchronizeBringsFilesAndSendsLcMessagesAndDeviceInfo() throws Exception {
        register();
        String instanceId = core().getInstanceId();
        // Stored straight on the core as if a reader had delivered it; the sync below must send it
        // to the backend.
        core().storeReaderLcMessage(new byte[]{1, 2, 3}, InterfaceKind.BLE_CENTRAL, new FileInfo(PROJECT, FILE));
        // Build.VERSION.RELEASE becomes "99", which the backend must then receive as osVersion in
        // the device info sent during the sync.
        ShadowBuild.setVersionRelease("99");

        synchronize();

        assertEquals(3, sdk.getNeonFiles().size());
        assertEquals(FileStatus.DEPLOYED, doorFile().getStatus());
        JSONArray messages = backend.getLcMessages(instanceId);
        assertEquals(1, messages.length());
        assertEquals("99", backend.getDeviceInfo(instanceId).getString("osVersion"));
    }

    @Test
    public void fileIsActivatedThenDeactivated() throws Exception {
        register();
        synchronize();
        sdk.setEnabled(true);
        sdk.addFileCallback((FileCallback) listener);
        assertFalse(doorFile().isActivated());

        sdk.setNeonFileActive(doorFile(), true);
        assertTrue(doorFile().isActivated());
        // The onFileChanged event already carries the activated state.
        assertTrue(((NeonFileInfo) await("onFileChanged")[0]).isActivated());
        // The object kept here also reads as deactivated afterwards, so setNeonFileActive updates
        // the NeonFileInfo passed in, not only the stored file.
        NeonFileInfo file = doorFile();
        sdk.setNeonFileActive(file, false);

        assertFalse(file.isActivated());
        assertFalse(doorFile().isActivated());
    }

    @Test
    public void interfaceIsActivatedThenDeactivated() throws Exception {
        register();
        sdk.addTransactionCallback((TransactionCallback) listener);

        sdk.setRfInterfaceActive(TransportType.BLE_CENTRAL, true);
        // Index 2 of onRfInterfaceActivated's arguments is the TransportType.
        assertEquals(TransportType.BLE_CENTRAL, await("onRfInterfaceActivated")[2]);
        // The active flag changes after the event, so it is polled.
        awaitActive(true);
        sdk.setRfInterfaceActive(TransportType.BLE_CENTRAL, false);

        assertEquals(TransportType.BLE_CENTRAL, await("onRfInterfaceDeactivated")[2]);
        awaitActive(false);
    }

    private void awaitActive(boolean active) throws Exception {
        // At most 500 rounds of 10 ms virtual plus 10 ms real time, roughly 5 s, before the final
        // assert.
        for (int i = 0; i < 500 && sdk.isRfInterfaceActive(TransportType.BLE_CENTRAL) != active; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(active, sdk.isRfInterfaceActive(TransportType.BLE_CENTRAL));
    }

    @Test
    public void listenersGetEventsUntilRemoved() throws Exception {
        register();
        synchronize();
        sdk.setEnabled(true);
        sdk.addTransactionCallback((TransactionCallback) listener);
        sdk.addFileCallback((FileCallback) listener);
        sdk.addSecureElementCallback((SecureElementCallback) listener);
        sdk.addSessionCallback((SessionCallback) listener);

        raiseEvents();
        // await scans the whole event list, so these events may arrive in any order.
        for (String event : new String[]{"onSynchronizeStarted", "onSynchronizeDone", "onFileChanged", "onDataAvailable", "onReaderDisconnected",
                "onRfInterfaceStateChanged"}) {
            await(event);
        }
        // The RfInterfaceCallback was added by register, so all five registrations are removed
        // here.
        sdk.removeRfInterfaceCallback((RfInterfaceCallback) listener);
        sdk.removeTransactionCallback((TransactionCallback) listener);
        sdk.removeFileCallback((FileCallback) listener);
        sdk.removeSecureElementCallback((SecureElementCallback) listener);
        sdk.removeSessionCallback((SessionCallback) listener);
        // Clears leftovers so that only events from the second round could count.
        events.clear();
        raiseEvents();

        // Gives both threads and the main looper time to deliver anything that is still pending;
        // nothing may arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(200);
        assertTrue(events.isEmpty());
    }

    /** A sync, a file change, and the plugin's reader, session and interface events. */
    private void raiseEvents() throws Exception {
        sdk.synchronize();
        // Flipping the door file's state produces onFileChanged whichever state the file was in.
        sdk.setNeonFileActive(doorFile(), !doorFile().isActivated());
        // These three core calls stand for plugin events and should show up as onDataAvailable,
        // onReaderDisconnected and onRfInterfaceStateChanged.
        core().onDataAvailable(InterfaceKind.BLE_CENTRAL);
        core().onPeerLost(UUID.randomUUID(), InterfaceKind.BLE_CENTRAL);
        core().setInterfaceStatus(InterfaceKind.BLE_CENTRAL, InterfaceStatus.HW_ENABLED);
    }

    @Test
    public void registrationAndFilesSurviveARestart() throws Exception {
        register();
        synchronize();
        sdk.setNeonFileActive(doorFile(), true);

        // A new SDK over the same databases, as after an app restart; the registration, the three
        // files and the activation must survive.
        sdk = create();
        start();

        assertTrue(sdk.isRegistered());
        assertEquals(3, sdk.getNeonFiles().size());
        assertTrue(doorFile().isActivated());
        // The new SDK starts with no listeners, so the recorder is added again before synchronize
        // awaits its events.
        sdk.addRfInterfaceCallback((RfInterfaceCallback) listener);
        synchronize();
    }
}
