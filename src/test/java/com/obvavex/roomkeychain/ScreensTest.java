package com.obvavex.roomkeychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.security.Security;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import testsupport.ShadowCertificateSource;
import app.dialog.DialogFactory;
import app.model2.LockController.ControllerState;
import app.permission.PrivacyPolicyStore;
import app.resources2.DrawableIds;
import app.resources2.ViewIds;
import state.AppStateManager;
import stubs.AppServerStandIn;
import stubs.SdkBackendStandIn;
import stubs.ShadowGattServerLink;
import stubs.StandInServer;

/**
 * The screens' jobs from the activities down, with the controller MainApp makes and the app server
 * and SDK backend stand-ins behind it, reached as in state.AppStateManagerTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.cert", shadows = {ShadowGattServerLink.class, ShadowCertificateSource.class})
public class ScreensTest {

    static {
        // A spinner tells its listener of a new selection after layout, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** The SDK backend's data assigns keys to this number (dial code and number). */
    private static final String PHONE = "4915100000001";
    // The licence code the controller needs; the first test runs without it and startup fails.
    private static final String LICENCE = "P-TEST-1";
    // The runtime permissions the splash screen asks for, compared as a set, so their order does
    // not matter.
    private static final String[] RUNTIME_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.READ_PHONE_STATE};

    // The application Robolectric built for this test, handed to the shadows and the singletons.
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private SdkBackendStandIn backend;
    // The factory trust returned, set back as the HTTPS default in tearDown.
    private SSLSocketFactory defaultSocketFactory;

    @Before
    public void setUp() throws Exception {
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // Bluetooth starts on and able to advertise; setBluetooth switches it off and on later.
        adapter.setState(BluetoothAdapter.STATE_ON);
        adapter.setEnabled(true);
        adapter.setIsMultipleAdvertisementSupported(true);
        // A fixed ANDROID_ID, so the device identity is the same in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c1e0a2b3d4f6a7b");

        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/backend.json"))));
        server = new StandInServer(443);
        backend = new SdkBackendStandIn(data);
        server.mount(SdkBackendStandIn.PATH, backend);
        server.mount(AppServerStandIn.PATH, new AppServerStandIn(data, server.getBaseUrl()));
        defaultSocketFactory = ShadowCertificateSource.trust(server.getCertificate());

        // The singletons an earlier test's application made are dropped and made again as MainApp
        // makes them.
        clearStatic(AppStateManager.class, "instance");
        clearStatic(app.sdk.SdkManager.class, "instance");
        clearStatic(DialogFactory.class, "instance");
        // These calls remake the singletons from this test's application before any screen asks
        // for them.
        AppStateManager.get(app);
        DialogFactory.getInstance();
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
        server.stop();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        // The field is looked up by its exact name; if it is renamed, getDeclaredField throws and
        // every test fails in setUp.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static ControllerState state() {
        // The controller state is kept as an int and read back as the enum constant at that
        // ordinal.
        return ControllerState.values()[AppStateManager.getInstance().getState()];
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs the tasks falling due; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets time pass with the screen drawn, as on a display: a drawer slides only while drawn. */
    private static void drawFor(View screen, long millis) {
        // The bitmap takes the view's laid-out size, and createBitmap refuses a zero width or
        // height. For example, 500 ms gives 25 steps of 20 ms, each followed by one draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (long passed = 0; passed < millis; passed += 20) {
            idle(20);
            screen.draw(canvas);
        }
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Each of the 1500 rounds advances the looper 10 ms, checks, then sleeps 10 ms of real
        // time so work on other threads can go on. It fails after about 15 s of each kind of time
        // and names the controller state.
        for (int i = 0; i < 1500; i++) {
            idle(10);
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("no " + what + "; state " + state());
    }

    private void grantPermissionsAndDisclosure() {
        // Granting the permissions and marking the location disclosure as shown lets the splash
        // screen skip both steps.
        shadowOf(app).grantPermissions(RUNTIME_PERMISSIONS);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("location_disclosure_shown", true).apply();
    }

    /** Registers PHONE through the controller, as the registration screen does, until its keys are synced. */
    private void registerToReady() throws InterruptedException {
        grantPermissionsAndDisclosure();
        AppStateManager manager = AppStateManager.getInstance();
        // Licence first, then start, then the registration steps; the SMS code goes in only once
        // the controller asks for it.
        AppStateManager.getController(app).setLicenceCode(LICENCE);
        manager.start();
        manager.startRegistration();
        manager.setPhoneNumber(PHONE);
        await("SMS code request", () -> state() == ControllerState.cState_registrationNeedsSMSCode);
        manager.verifySmsCode(backend.getSmsCode(PHONE));
        await("ready", () -> state() == ControllerState.cState_ready);
    }

    /** The dialog on top, once shown. */
    private static Dialog dialog() {
        // The idle lets a show that was posted take effect before the latest dialog is read, and
        // that dialog must be showing.
        idle(10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Click handlers may post work, so the looper runs briefly after each click.
        idle(10);
    }

    private Intent startedActivity() {
        // Each call takes the next started intent off the list and returns null once it is empty,
        // so two calls in a row show whether only one activity was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private void setBluetooth(boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        // Changing the shadow notifies nobody; the state-change broadcast is what makes the app's
        // receivers react.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle(10);
    }

    @Test
    public void startShowsTheDisclosureOnceAsksForPermissionsAndStopsWithoutLicence() {
        ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class).setup();
        Dialog disclosure = dialog();
        // Without the disclosure flag, the splash screen first shows the location disclosure.
        assertTrue(text(disclosure, ViewIds.txt_description).startsWith("This app requires access to your location"));

        click(disclosure, ViewIds.btn_positive);
        // Accepting the disclosure requests all the runtime permissions at once, exactly this set.
        assertEquals(new HashSet<>(Arrays.asList(RUNTIME_PERMISSIONS)),
                new HashSet<>(Arrays.asList(shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions)));

        // The user grants them in the system's dialog, and the screen comes back.
        shadowOf(app).grantPermissions(RUNTIME_PERMISSIONS);
        splash.pause().resume();

        // With the permissions granted but no licence set, startup ends in cState_startupFailed,
        // and the dialog shows the error's name as its text.
        assertEquals(ControllerState.cState_startupFailed, state());
        assertEquals("cError_missingLicenceCode", text(dialog(), ViewIds.txt_description));
    }

    @Test
    public void welcomeDialogReadsExitsAndAcceptsIntoRegistration() {
        grantPermissionsAndDisclosure();
        AppStateManager.getController(app).setLicenceCode(LICENCE);
        ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class).setup();

        Dialog welcome = dialog();
        assertEquals("Welcome", text(welcome, ViewIds.txt_title));
        click(welcome, ViewIds.btn_positive);
        // The positive button only opens the licence page; acceptance comes from the neutral
        // button below.
        assertEquals("https://www.vendor.example/legal/app/licenza-uso/", startedActivity().getDataString());

        // Back from the licence, the dialog asks again.
        splash.pause().resume();
        welcome = dialog();
        SecurityManager securityManager = System.getSecurityManager();
        // System.exit must not end the test JVM, so this manager permits everything except exit,
        // which it turns into a SecurityException carrying the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(welcome, ViewIds.btn_negative);
            fail("Exit did not end the app");
        } catch (SecurityException exit) {
            // Exit is called with status 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The previous manager is put back even when an assertion fails.
            System.setSecurityManager(securityManager);
        }

        click(welcome, ViewIds.btn_neutral);
        // Accepting stores the privacy acceptance, opens registration and finishes the splash
        // screen.
        assertTrue(new PrivacyPolicyStore(app).isAccepted());
        assertEquals(RegistrationActivity.class.getName(), startedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // The next launch, with the controller started, opens registration once.
        Robolectric.buildActivity(SplashscreenActivity.class).setup();
        assertEquals(RegistrationActivity.class.getName(), startedActivity().getComponent().getClassName());
        // A second started intent would mean registration was opened twice.
        assertNull(startedActivity());
    }

    @Test
    public void registrationSendsNumberThenSmsCodeThenOpensMainScreen() throws Exception {
        grantPermissionsAndDisclosure();
        AppStateManager.getController(app).setLicenceCode(LICENCE);
        // The controller is started directly, so the registration screen opens on a running
        // controller.
        AppStateManager.getInstance().start();
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();

        Spinner countries = screen.findViewById(ViewIds.spn_country_code);
        // The country is picked by its label; with real spinner selection, the listener runs on
        // the following idle and fills in the prefix.
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).equals("Germany")) countries.setSelection(i);
        }
        idle(10);
        assertEquals("+49", ((TextView) screen.findViewById(ViewIds.edt_prefix)).getText().toString());
        ((EditText) screen.findViewById(ViewIds.edt_your_phone)).setText("15100000001");
        screen.findViewById(ViewIds.btn_request_code).performClick();
        Dialog confirm = dialog();
        assertEquals("+49 15100000001", text(confirm, ViewIds.txt_description));
        click(confirm, ViewIds.btn_positive);

        View codeBox = screen.findViewById(ViewIds.box_insert_code);
        // The code box appears only once the backend has answered the number request, so the test
        // uses await here rather than a fixed idle.
        await("SMS code box", () -> codeBox.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(ViewIds.box_request_number).getVisibility());
        ((EditText) screen.findViewById(ViewIds.edt_code)).setText(backend.getSmsCode(PHONE));
        screen.findViewById(ViewIds.btn_confirm).performClick();

        await("main screen", () -> {
            // Intents for other screens are taken off and skipped while waiting.
            Intent next = startedActivity();
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
    }

    @Test
    public void drawerShowsAboutAndPagesAndLogsOutToRegistration() throws Exception {
        registerToReady();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = screen.findViewById(ViewIds.drawer_layout);
        ListView items = screen.findViewById(ViewIds.navigation_drawer);

        // The screen starts with the drawer open; the back icon closes it, then opens it again.
        drawFor(screen.getWindow().getDecorView(), 500);
        assertTrue(drawer.isDrawerOpen(items));
        screen.findViewById(ViewIds.icon_back).performClick();
        drawFor(screen.getWindow().getDecorView(), 500);
        assertFalse(drawer.isDrawerOpen(items));
        screen.findViewById(ViewIds.icon_back).performClick();
        drawFor(screen.getWindow().getDecorView(), 500);
        assertTrue(drawer.isDrawerOpen(items));
        // Drawer items by position: 0 shows the about dialog, 1 to 3 open the manual, licence and
        // privacy pages, and 4 logs out after a confirmation.
        items.performItemClick(null, 0, 0);
        Dialog about = dialog();
        // The about text is the app name and its version on two lines.
        assertEquals("RoomKeyChain\nVer 1.0 (1)", text(about, ViewIds.txt_description));
        click(about, ViewIds.btn_positive);
        String[] pages = {"https://www.vendor.example/legal/app/manuale/",
                "https://www.vendor.example/legal/app/licenza-uso/",
                "https://www.vendor.example/legal/app/privacy-policy/"};
        for (int i = 0; i < pages.length; i++) {
            items.performItemClick(null, i + 1, i + 1);
            assertEquals(pages[i], startedActivity().getDataString());
        }

        items.performItemClick(null, 4, 4);
        // Confirming the logout finishes the main screen and opens registration.
        click(dialog(), ViewIds.btn_positive);
        assertTrue(screen.isFinishing());
        Intent registration = startedActivity();
        assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());

        // Once the server has forgotten the phone, the registration screen asks for a number again.
        Robolectric.buildActivity(RegistrationActivity.class, registration).setup();
        // The registration screen built from that intent brings the controller back to asking for
        // a phone number.
        await("a new registration", () -> state() == ControllerState.cState_registrationNeedsPhoneNumber);
    }

    @Test
    public void getKeysTapOpensTheDoorAndTapAgainCancels() throws Exception {
        registerToReady();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView key = screen.findViewById(ViewIds.img_unlock_keys_key);
        ImageView circle = screen.findViewById(ViewIds.img_unlock_keys_circle);
        TextView status = screen.findViewById(ViewIds.txt_keychain_status);
        TextView operation = screen.findViewById(ViewIds.txt_unlock_key_operation);
        assertEquals("Locked", status.getText().toString());
        assertEquals("Touch to unlock", operation.getText().toString());

        // Tapping the key moves the controller to cState_openingDoorPrepare and the status to
        // Unlocked within 300 ms of looper time.
        key.performClick();
        idle(300);
        assertEquals(ControllerState.cState_openingDoorPrepare, state());
        assertEquals("Unlocked", status.getText().toString());

        // Tapping the circle cancels: the controller returns to ready, the status to Locked, and
        // the circle to the blue drawable.
        circle.performClick();
        idle(300);
        assertEquals(ControllerState.cState_ready, state());
        assertEquals("Locked", status.getText().toString());
        // Drawables are compared by their ConstantState, because getDrawable returns a new
        // instance on each call.
        assertEquals(app.getDrawable(DrawableIds.open_door_circle_blue).getConstantState(),
                circle.getDrawable().getConstantState());
    }

    @Test
    public void doorTimeoutShowsRestartDialogAndBluetoothOffPromptsAndLocksDrawer() throws Exception {
        registerToReady();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = screen.findViewById(ViewIds.drawer_layout);

        screen.findViewById(ViewIds.img_unlock_keys_key).performClick();
        // The timer starts once the SDK has answered on its own thread; then 15 s pass unanswered.
        await("restart dialog", () -> {
            // Each check advances the looper a full second, so the 15 s run out within a few dozen
            // rounds rather than 1500.
            idle(1000);
            Dialog shown = ShadowDialog.getLatestDialog();
            // The latest dialog may be missing or lack a title view, so both are checked before
            // the title is read.
            TextView title = shown == null ? null : shown.findViewById(ViewIds.txt_title);
            return title != null && shown.isShowing() && "Restart Bluetooth".contentEquals(title.getText());
        });
        Dialog restart = dialog();
        assertEquals("Restart Bluetooth", text(restart, ViewIds.txt_title));
        click(restart, ViewIds.btn_positive);

        setBluetooth(false);
        // With Bluetooth off, the controller goes to standby, the drawer is locked closed and the
        // back icon is disabled, so the drawer cannot be opened.
        assertEquals(ControllerState.cState_standbyBlueToothOff, state());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(screen.findViewById(ViewIds.navigation_drawer)));
        assertFalse(screen.findViewById(ViewIds.icon_back).isEnabled());
        Dialog prompt = dialog();
        assertEquals("Turn on Bluetooth", text(prompt, ViewIds.txt_title));
        // The negative button dismisses the prompt, yet a dialog is showing again a second later,
        // and its positive button opens the Bluetooth settings.
        click(prompt, ViewIds.btn_negative);
        idle(1000);
        prompt = dialog();
        click(prompt, ViewIds.btn_positive);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, startedActivity().getAction());

        // The SDK reports its interfaces on its own thread, after the broadcast.
        setBluetooth(true);
        // The drawer unlocks only after the SDK's report, so the test waits for it instead of
        // checking at once.
        await("an unlocked drawer", () -> drawer.getDrawerLockMode(screen.findViewById(ViewIds.navigation_drawer))
                == DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}
