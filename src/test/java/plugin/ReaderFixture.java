/*
 * Acts as the SDK core for plugin tests. It builds a PluginServiceAdapter on the Robolectric
 * application with Bluetooth on and permissions granted, and hands the plugin a DatabaseHandle
 * proxy whose calls all go to invoke. invoke maps acquireLock and releaseLock onto a one-permit
 * semaphore, records every other call under its name, throws for the call named in failing, and
 * returns default values. Tests read the records by name and use holdDoorFile, idle and
 * awaitActivated to set up a door file and let asynchronous work finish.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import app.files.model.FileInfo;
import app.files.model.FileRequest;
import app.model.AppletId;
import app.model.ProjectFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import plugin.adapter.PluginServiceAdapter;
import plugin.types.InterfaceKind;
import plugin.types.InterfaceStatus;

import sdk.core.DatabaseHandle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The plugin as the SDK core joins it (PluginServiceAdapter with the core as its DatabaseHandle),
 * on a phone whose Bluetooth is on, holding one door file of a project; the core records every
 * event it gets and keeps the plugin lock.
 */
final class ReaderFixture implements InvocationHandler {

    /**
     * holdDoorFile deploys file 7 of project 42, and the tests use the same ids.
     */
    static final long PROJECT = 42;
    static final long FILE = 7;
    /**
     * The 16-byte read-write key deployed as keyK2RW, which readers use to authenticate.
     */
    static final byte[] KEY_RW = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    /**
     * The door file's length; because each byte is filled as (byte) i, the values wrap after 255.
     */
    static final int FILE_SIZE = 320;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Calls may arrive from threads other than the test's, so the list is copy-on-write and
     * iteration works on a snapshot.
     */
    final List<Object[]> calls = new CopyOnWriteArrayList<>();
    /**
     * A single permit: a second acquireLock without a release fails after one second, and tests
     * check for one free permit to prove the lock was released.
     */
    final Semaphore lock = new Semaphore(1);
    final PluginServiceAdapter plugin = new PluginServiceAdapter(app);
    /**
     * The name of a core call whose handler throws, as a failing handler in the core does.
     */
    volatile String failing;

    ReaderFixture() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        // Bluetooth is turned on and the runtime permissions granted before initialize and start
        // run.
        shadowAdapter.setState(BluetoothAdapter.STATE_ON);
        shadowAdapter.setEnabled(true);
        shadowAdapter.setIsMultipleAdvertisementSupported(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        // Every DatabaseHandle call on the proxy goes to invoke; storage is set before initialize
        // runs.
        plugin.setStorage((DatabaseHandle) Proxy.newProxyInstance(DatabaseHandle.class.getClassLoader(),
                new Class[]{DatabaseHandle.class}, this));
        // initialize, setDeviceId and start run in this order.
        plugin.initialize();
        plugin.setDeviceId("device-id".getBytes());
        plugin.start();
    }

    /**
     * Deploys the door file as the LC does and registers it active, as the core does.
     */
    void holdDoorFile() throws Exception {
        // Byte i is (byte) i, so the pattern repeats every 256 bytes: byte 256 is 0 again and byte
        // 319 is 63.
        byte[] data = new byte[FILE_SIZE];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // The name object for project 42, file 7 serves as both fileName and mainFileName.
        JSONObject name = AppletId.toName(new AppletId(PROJECT, FILE));
        // rfInterfaces turns on bleCentral and nfcHce, the two interfaces that DoorReaderTest
        // uses; the key and the content are sent as Base64 text.
        JSONObject file = new JSONObject().put("fileName", name).put("fileType", 0).put("fileSize", FILE_SIZE)
                .put("rfInterfaces", new JSONObject().put("bleCentral", true).put("nfcHce", true))
                .put("keyK2RW", Base64.getEncoder().encodeToString(KEY_RW))
                .put("data", Base64.getEncoder().encodeToString(data));
        JSONObject deploy = new JSONObject().put("apiVersion", 3).put("caller", "LC").put("operation", "LC_DEPLOY_2")
                .put("mainFileName", name).put("fileList", new JSONArray().put(file));
        // processLcRequest answers in JSON, and the deploy must report status code 0.
        assertEquals(0, new JSONObject(plugin.processLcRequest(deploy.toString())).getJSONObject("status").getInt("code"));
        // Asks for content, keys and metadata of file 7 in project 42, then registers the request
        // with the plugin.
        FileRequest request = new FileRequest(new FileInfo(PROJECT, FILE), new ProjectFile(PROJECT, "door"));
        request.setContent(true);
        request.setKeys(true);
        request.setMetadata(true);
        plugin.register(request);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles until the core is told that a BLE role is active: the Bluetooth stack confirms the
     * role's added service on a thread of its own, and the role starts after that.
     */
    void awaitActivated(InterfaceKind kind) throws InterruptedException {
        // Runs at most 300 rounds of an idle plus a 10 ms sleep, and ends early once a
        // setInterfaceStatus record has this kind at index 1 and ACTIVATED at index 2. It never
        // fails on its own; the caller's assertions catch a role that never activated.
        for (int i = 0; i < 300 && calls("setInterfaceStatus").stream()
                .noneMatch(call -> call[1] == kind && call[2] == InterfaceStatus.ACTIVATED); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    /**
     * The arguments of each call the core got under a name.
     */
    List<Object[]> calls(String name) {
        // A linear filter over every record that returns a new list, so a caller can keep it while
        // more calls arrive.
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // acquireLock and releaseLock are never recorded, so the records hold only events.
        if (method.getName().equals("acquireLock")) {
            // Waits at most one second and then fails the test, instead of blocking forever on a
            // lock that was never released.
            if (!lock.tryAcquire(1, TimeUnit.SECONDS)) {
                throw new AssertionError("The plugin lock is held");
            }
            return null;
        }
        if (method.getName().equals("releaseLock")) {
            lock.release();
            return null;
        }
        // A record is the method name followed by the arguments, so argument n sits at index n +
        // 1, and a call with no arguments gives a one-element record.
        Object[] call = new Object[1 + (args == null ? 0 : args.length)];
        call[0] = method.getName();
        if (args != null) {
            System.arraycopy(args, 0, call, 1, args.length);
        }
        calls.add(call);
        // The call is recorded before the throw, so tests can still count a failed call.
        if (method.getName().equals(failing)) {
            throw new IllegalStateException("The core failed in " + failing);
        }
        // Returns false, 0 or 0L for boolean, int and long results and null for anything else,
        // because a proxy cannot return null for those primitive types.
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class || type == long.class) {
            return type == int.class ? (Object) 0 : (Object) 0L;
        }
        return null;
    }
}
