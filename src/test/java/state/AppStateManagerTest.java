package state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import testsupport.ShadowCertificateSource;
import api.MobileSdk;
import api.MobileSdkFactory;
import app.neon.model.TransportType;
import app.model2.DoorAccessSdk;
import app.model2.LockController;
import app.model2.LockController.ControllerError;
import app.model2.LockController.ControllerState;
import app.registration.AppPreferences;

import com.sun.net.httpserver.HttpExchange;

import error.SdkException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stubs.AppServerStandIn;
import stubs.BleDoorReader;
import stubs.DoorReaderStandIn;
import stubs.SdkBackendStandIn;
import stubs.ShadowGattServerLink;
import stubs.StandInServer;

/**
 * The controller's jobs through AppStateManager as MainApp creates it, against the app server and
 * SDK backend stand-ins. The app server's names reach this machine through the test JVM's hosts
 * file (jdk.net.hosts.file in surefire's argLine); the stand-in listens on the HTTPS port the
 * controller's addresses name, and its certificate is the only one trusted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.cert", shadows = {ShadowGattServerLink.class, ShadowCertificateSource.class})
public class AppStateManagerTest {

    /** Dial code and number, as the registration screen sends them; the shipped data assigns keys to it. */
    private static final String PHONE = "4915100000001";
    private static final String PHONE_WITHOUT_KEYS = "4915100000002";
    // The licence code with which door opening is expected to work;
    // doorOpeningNeedsProductionLicence registers with D-TEST-1 instead and sees opening refused.
    private static final String PRODUCTION_LICENCE = "P-TEST-1";
    /** The data file's mobileAppId: the phone's BLE services for readers are addressed by it. */
    private static final long MOBILE_APP_ID = 1001;
    /** The shipped data's door file "Room 101", deployed with its key. */
    private static final long FILE = 1;
    /** A reader's status for a file it cannot select. */
    private static final int FILE_NOT_FOUND = 0x04;
    // The key reader.authenticate uses in doorOpensForReaderThenCloses; the test only passes if it
    // matches the key deployed for FILE in the data file.
    private static final byte[] FILE_KEY = HexFormat.of().parseHex("00112233445566778899aabbccddeeff");

    // Robolectric gives each test a fresh Application, which is why setUp must rebuild the
    // singletons around it.
    private final Application app = RuntimeEnvironment.getApplication();
    // The listener appends while await's conditions read and the tests assert. A copy-on-write
    // list lets appends from callback threads run alongside that iteration without a
    // ConcurrentModificationException.
    private final List<String> events = new CopyOnWriteArrayList<>();
    private StandInServer server;
    private SdkBackendStandIn backend;
    private AppServerStandIn appServer;
    // The process-wide HttpsURLConnection factory from before trust() replaced it; tearDown puts
    // it back.
    private SSLSocketFactory defaultSocketFactory;
    private AppStateManager manager;

    // Turns every callback into one string in events: state changes into the current state's name,
    // errors into their ControllerError name, door callbacks into the method name.
    private final LockController.ControllerListener recorder = new LockController.ControllerListener() {
        @Override
        public void onStateChanged() {
            // The state is read from the manager when the callback runs, not passed in, so a quick
            // second change can make two entries carry the same name.
            events.add(state().name());
        }

        @Override
        public void onError(int error, String message) {
            // The int is used as an ordinal into ControllerError; a number outside the enum would
            // throw inside the callback.
            events.add(ControllerError.values()[error].name());
        }

        @Override
        public void onOpenDoorReady(String fileId) {
            events.add("onOpenDoorReady");
        }

        @Override
        public void onOpenDoorFailed() {
            events.add("onOpenDoorFailed");
        }

        @Override
        public void onOpenDoorCancelledByUser() {
            events.add("onOpenDoorCancelledByUser");
        }

        @Override
        public void onOpenDoorTimeout() {
            events.add("onOpenDoorTimeout");
        }
    };

    @Before
    public void setUp() throws Exception {
        // Provider registration is JVM-wide and outlives a single test, so the check keeps a later
        // test from adding a second BC entry.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // Robolectric's adapter shadow is set to report Bluetooth on, enabled and able to
        // advertise; the tests expect both BLE roles, peripheral and central, to come up.
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setState(BluetoothAdapter.STATE_ON);
        adapter.setEnabled(true);
        adapter.setIsMultipleAdvertisementSupported(true);
        // The runtime Bluetooth permissions are granted up front so no call the SDK makes is
        // refused for lack of them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4a1b2c3d4e5f6071");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/backend.json")), StandardCharsets.UTF_8));
        server = new StandInServer(443);
        backend = new SdkBackendStandIn(data);
        // The server's own base URL goes into the configuration as the SDK server address, so the
        // SDK's calls come back to this same server.
        appServer = new AppServerStandIn(data, server.getBaseUrl());
        server.mount(SdkBackendStandIn.PATH, backend);
        server.mount(AppServerStandIn.PATH, appServer);
        defaultSocketFactory = ShadowCertificateSource.trust(server.getCertificate());

        // One manager per process: the one an earlier test's application made is dropped, then
        // this application's is made as MainApp makes it.
        clearStatic(AppStateManager.class, "instance");
        // Both singletons are cleared before get, because get would otherwise return the manager,
        // and SDK manager, tied to an earlier test's application.
        clearStatic(app.sdk.SdkManager.class, "instance");
        manager = AppStateManager.get(app);
        // The recorder is registered before start, so the very first state change is already
        // captured in events.
        manager.register(recorder);
    }

    @After
    public void tearDown() {
        // Each step is guarded on null, so a setUp that failed part way still tears down cleanly.
        if (defaultSocketFactory != null) HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
        if (server != null) server.stop();
    }

    // Nulls a private static field by reflection; a renamed field makes getDeclaredField throw
    // NoSuchFieldException and fails setUp.
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private ControllerState state() {
        // The manager reports its state as an int that is used as the ControllerState ordinal.
        return ControllerState.values()[manager.getState()];
    }

    private void await(ControllerState expected) throws InterruptedException {
        await(expected.name(), () -> state() == expected);
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper 10 ms and then sleeps 10 ms of real time, so 1500 rounds
        // give up after 15 s of looper time and at least 15 s of wall time.
        for (int i = 0; i < 1500; i++) {
            // Robolectric's main looper is paused: posted tasks only run when the test idles it.
            // The sleep after it gives the SDK's background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        // The failure message names the awaited state or condition, the current state and every
        // event so far.
        fail("no " + what + "; state " + state() + ", events " + events);
    }

    /** Lets what is under way on other threads and the main looper run for half a second. */
    private void settle() throws InterruptedException {
        // The same loop as await without a condition: 50 rounds give 0.5 s of looper time and at
        // least 0.5 s of real time.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    // Wraps the checked SdkException so the call can be used inside a BooleanSupplier lambda.
    private static boolean isRfInterfaceActive(MobileSdk sdk, TransportType transport) {
        try {
            return sdk.isRfInterfaceActive(transport);
        } catch (SdkException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts with the given licence and sends the phone number, until the SMS code is asked for. */
    private void startRegistration(String licence, String phone) throws InterruptedException {
        // The licence must be set before start; startWithoutLicenceCodeFails shows what start does
        // without one.
        AppStateManager.getController(app).setLicenceCode(licence);
        manager.start();
        await(ControllerState.cState_unregistered);
        manager.startRegistration();
        await(ControllerState.cState_registrationNeedsPhoneNumber);
        manager.setPhoneNumber(phone);
        await(ControllerState.cState_registrationNeedsSMSCode);
    }

    /** Registers PHONE with the given licence and waits until its keys are synced. */
    private void registerToReady(String licence) throws InterruptedException {
        startRegistration(licence, PHONE);
        manager.verifySmsCode(backend.getSmsCode(PHONE));
        await(ControllerState.cState_ready);
    }

    /** Opens the door: the interfaces are active, the door file is activated and the timeout starts. */
    private void openDoor() throws InterruptedException {
        AppStateManager.getController(app).openDoor();
        await(ControllerState.cState_openingDoorPrepare);
        // idle() runs only the tasks already due, without moving the clock forward, so the door
        // timeout that has just been started does not fire yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startWithoutLicenceCodeFails() {
        // No licence code is set. The asserts follow without await, so the failure state and the
        // error are expected synchronously within start.
        manager.start();

        assertEquals(ControllerState.cState_startupFailed, state());
        assertTrue(events.contains(ControllerError.cError_missingLicenceCode.name()));
    }

    @Test
    public void registrationByNumberAndSmsCodeEndsReadyWithKeysSynced() throws Exception {
        startRegistration(PRODUCTION_LICENCE, PHONE);

        String code = backend.getSmsCode(PHONE);
        // Builds a code that surely differs from the right one: it adds 1, wraps at one million
        // and pads to six digits, e.g. 041234 gives 041235 and 999999 gives 000000.
        manager.verifySmsCode(String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000));
        // Waits first for the error and then for the return to the SMS step, so a refused code
        // must not end registration.
        await(ControllerError.cError_wrongSMSCode.name(), () -> events.contains(ControllerError.cError_wrongSMSCode.name()));
        await(ControllerState.cState_registrationNeedsSMSCode);

        manager.verifySmsCode(code);
        await(ControllerState.cState_ready);
        MobileSdk sdk = MobileSdkFactory.create(app);
        await("both BLE roles active", () -> isRfInterfaceActive(sdk, TransportType.BLE_PERIPHERAL) && isRfInterfaceActive(sdk, TransportType.BLE_CENTRAL));
        assertTrue(new AppPreferences(app).isRegistered());
        assertTrue(new AppPreferences(app).isSyncOneTime());
        await("the status lines in the server's log", () -> appServer.getLogLines().stream()
                .anyMatch(line -> line.optString("verbose").equals("Registration Success")));
    }

    @Test
    public void numberInInternationalFormatReachesTheServerWhole() throws Exception {
        // The plus sign would read as a space in the query unless encoded.
        startRegistration(PRODUCTION_LICENCE, "+" + PHONE);
    }

    @Test
    public void phoneWithoutKeysCannotSync() throws Exception {
        startRegistration(PRODUCTION_LICENCE, PHONE_WITHOUT_KEYS);
        // The right code is given, so the refusal comes from cansync answering 0, not from
        // registration.
        manager.verifySmsCode(backend.getSmsCode(PHONE_WITHOUT_KEYS));

        await("Cannot sync", () -> appServer.getLogLines().stream()
                .anyMatch(line -> line.optString("verbose").equals("SDK error: Cannot sync")));
        // The one-time sync flag stays unset, and the refusal reaches the listener as a server
        // error.
        assertFalse(new AppPreferences(app).isSyncOneTime());
        assertTrue(events.contains(ControllerError.cError_serverError.name()));
    }

    @Test
    public void doorOpensForReaderThenCloses() throws Exception {
        registerToReady(PRODUCTION_LICENCE);
        // MOBILE_APP_ID is the reader's project id, so the reader talks to the phone service whose
        // UUID ends in 1001.
        BleDoorReader reader = new BleDoorReader("00:11:22:33:44:55", MOBILE_APP_ID);
        // Mode 0 advertises the reader as connectable; the payload and an RSSI of -30 go into the
        // scan result.
        reader.advertise(0, new byte[]{1}, -30);
        // settle gives the phone time to handle the scan result and connect before the reader
        // sends commands.
        settle();
        // Until the key is tapped the door file is not activated, so no reader can select it.
        assertEquals(FILE_NOT_FOUND, DoorReaderStandIn.status(reader.select(FILE)));

        openDoor();
        // Status 0 after activation against FILE_NOT_FOUND before it shows that openDoor is what
        // makes the file selectable.
        assertEquals(0, DoorReaderStandIn.status(reader.select(FILE)));
        // Only authentication with the file's key moves the controller from prepare to ready to
        // open.
        assertTrue(reader.authenticate(1, FILE_KEY));
        await(ControllerState.cState_openingDoorReadyToOpen);
        assertTrue(events.contains("onOpenDoorReady"));

        // The link drops after a successful authentication. The controller returns to ready with
        // no failure and deactivates the file again, which the select after the new advertisement
        // confirms.
        reader.disconnect();
        await(ControllerState.cState_ready);
        assertFalse(events.contains("onOpenDoorFailed"));
        reader.advertise(0, new byte[]{1}, -30);
        settle();
        assertEquals(FILE_NOT_FOUND, DoorReaderStandIn.status(reader.select(FILE)));
    }

    @Test
    public void doorOpeningAsksForBothInactiveBleRolesAtOnce() throws Exception {
        registerToReady(PRODUCTION_LICENCE);
        MobileSdk sdk = MobileSdkFactory.create(app);
        sdk.setRfInterfaceActive(TransportType.BLE_PERIPHERAL, false);
        sdk.setRfInterfaceActive(TransportType.BLE_CENTRAL, false);
        await("both BLE roles inactive", () -> !isRfInterfaceActive(sdk, TransportType.BLE_PERIPHERAL) && !isRfInterfaceActive(sdk, TransportType.BLE_CENTRAL));
        // Cleared so that only what openDoor reports counts for the assert below.
        events.clear();

        // Both roles are asked for at once; the open waits for their activation.
        AppStateManager.getController(app).openDoor();
        // Nothing at all is reported synchronously while both roles' activation is pending: no
        // state change and no error.
        assertEquals(List.of(), events);
    }

    @Test
    public void doorOpeningDuringSyncWaitsForItWithoutReportingReady() throws Exception {
        registerToReady(PRODUCTION_LICENCE);
        // Starts a sync by hand and then watches DoorAccessSdk's private syncState by reflection,
        // comparing its text with the constant spelled as it is in the code.
        MobileSdkFactory.create(app).synchronize();
        Field syncState = DoorAccessSdk.class.getDeclaredField("syncState");
        syncState.setAccessible(true);
        // Typed as Object because it is only read through the reflected field; the field access
        // needs getController to return a DoorAccessSdk.
        Object controller = AppStateManager.getController(app);
        await("a sync under way", () -> {
            try {
                return String.valueOf(syncState.get(controller)).equals("cSyncronization_started");
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        AppStateManager.getController(app).openDoor();
        // onOpenDoorReady must not come while the sync runs, neither at the call nor once the
        // controller has reached prepare.
        assertFalse(events.contains("onOpenDoorReady"));
        await(ControllerState.cState_openingDoorPrepare);
        assertFalse(events.contains("onOpenDoorReady"));
    }

    @Test
    public void doorOpeningNeedsProductionLicence() throws Exception {
        // With this licence the controller stays ready and reports exactly one internalError and
        // nothing else.
        registerToReady("D-TEST-1");
        events.clear();

        AppStateManager.getController(app).openDoor();

        assertEquals(ControllerState.cState_ready, state());
        assertEquals(List.of(ControllerError.cError_internalError.name()), events);
    }

    @Test
    public void userCancelsDoorOpening() throws Exception {
        registerToReady(PRODUCTION_LICENCE);
        openDoor();

        // The cancel works synchronously: state and callback are checked right after it, without
        // waiting.
        AppStateManager.getController(app).cancelOpenDoor();

        assertEquals(ControllerState.cState_ready, state());
        assertTrue(events.contains("onOpenDoorCancelledByUser"));
    }

    @Test
    public void doorOpeningTimesOutWithoutReader() throws Exception {
        registerToReady(PRODUCTION_LICENCE);
        openDoor();

        // Time passes with no reader; the timer may start only once the SDK answered on its thread.
        await("onOpenDoorTimeout", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return events.contains("onOpenDoorTimeout");
        });
        assertEquals(ControllerState.cState_ready, state());
    }

    @Test
    public void logoutForgetsRegistration() throws Exception {
        registerToReady(PRODUCTION_LICENCE);

        manager.logout();
        // unregistering is entered synchronously within logout, before any server answer arrives.
        assertEquals(ControllerState.cState_unregistering, state());
        await(ControllerState.cState_unregistered);

        assertFalse(new AppPreferences(app).isRegistered());
        // Logout also drops the stored configuration, not only the registered flag.
        assertNull(new AppPreferences(app).getConfigurationJson());
    }

    @Test
    public void refusedLogLineIsReportedOnce() throws Exception {
        AtomicInteger logRequests = new AtomicInteger();
        // The test relies on this handler, mounted on the log path itself, taking the log requests
        // instead of appServer and refusing each one with success 0.
        server.mount(AppServerStandIn.PATH + "log", (HttpExchange exchange) -> {
            logRequests.incrementAndGet();
            byte[] body = "{\"success\":0,\"verbose\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        AppStateManager.getController(app).setLicenceCode(PRODUCTION_LICENCE);
        manager.start();
        await(ControllerState.cState_unregistered);

        // Refused in this state: the error and the state change each send a log line.
        manager.verifySmsCode("123456");
        await("the refused log lines", () -> logRequests.get() >= 2);
        // settle after reaching two gives time for any third request to arrive, so the exact count
        // below shows a refused log line triggers no further log line.
        settle();

        assertEquals(2, logRequests.get());
        // Each refused line is reported as one cError_serverError: two lines give exactly two
        // errors.
        assertEquals(2, events.stream().filter(ControllerError.cError_serverError.name()::equals).count());
    }
}
