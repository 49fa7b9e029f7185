/*
 * Drives BackendApiImpl's registration, unregister, file sync, LC message, device info and error
 * paths against an SdkBackendStandIn served by a StandInServer. A dynamic proxy takes the place of
 * the DatabaseHandle core: it answers each core method from the answers map and records every void
 * call in the calls queue. Each test puts in canned answers and starts one API call. It then reads
 * the core's callbacks in order with next() and checks what the backend stored. initiate() and
 * register() chain the registration steps and store the instance id that later calls read back.
 */
package backend.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.common.DeviceInfo;
import app.files.model.OsType;
import app.files.model.PushKind;
import app.model.FileSyncState;
import app.model.NotificationChannel;
import app.model.ResultCode;

import backend.api.BackendException;

import common.ErrorInfo;
import common.ErrorInfo.ErrorType;
import common.RfInterfaces;
import common.SecurityCategory;

import sdk.core.DatabaseHandle;
import sdk.core.ErrorCode;
import sdk.core.ErrorFactory;
import sdk.core.SdkCoreException;

import stubs.SdkBackendStandIn;
import stubs.StandInServer;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.security.Security;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SDK backend jobs through BackendApi, its client and its adapters, against the SDK backend
 * stand-in. The SDK core behind the adapters is a DatabaseHandle that records what it is handed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackendApiImplTest {

    private static final String PHONE = "4915100000001";

    private StandInServer server;
    private SdkBackendStandIn backend;
    private BackendApiImpl api;
    /**
     * Filled by whichever thread calls the core and drained by next(), so it must be a blocking
     * queue; each entry is {method name, argument array}.
     */
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    /**
     * Canned return values keyed by core method name; a Throwable value is thrown instead of
     * returned, and a name with no entry yields null.
     */
    private final Map<String, Object> answers = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // The client keeps the pinned certificates in a "BKS" key store.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        server = new StandInServer(0);
        // The backend's data, including the files the sync delivers, comes from this file.
        backend = SdkBackendStandIn.load(Paths.get("stubs/data/backend.json"));
        server.mount(SdkBackendStandIn.PATH, backend);

        // The device info the core hands over when the client asks for a snapshot.
        answers.put("getDeviceInfoSnapshot", new DeviceInfo("3.2.0.0", "14", "Vendor", "Model", PushKind.FCM,
                "push-token", new RfInterfaces(true, true, false, false), OsType.ANDROID, SecurityCategory.SW_PROTECTION));
        api = new BackendApiImpl();
        api.setListener((DatabaseHandle) Proxy.newProxyInstance(DatabaseHandle.class.getClassLoader(),
                new Class[]{DatabaseHandle.class}, (proxy, method, args) -> {
                    // Only the method name selects the answer, so overloads of one name share it.
                    Object answer = answers.get(method.getName());
                    if (answer instanceof Throwable) {
                        throw (Throwable) answer;
                    }
                    // setCounter's argument becomes the next getTimestamp answer, so a later round
                    // reads the counter the last round stored: 1 before the first sync round, 3
                    // after it.
                    if ("setCounter".equals(method.getName())) {
                        answers.put("getTimestamp", args[0]);
                    }
                    // Calls that return a value are answered but not recorded, so next() sees only
                    // results and notifications.
                    if (method.getReturnType() == void.class) {
                        calls.add(new Object[]{method.getName(), args});
                    }
                    return answer;
                }));
        // configure runs after initialize and pins the running server's own certificate as the
        // only accepted one.
        api.initialize("3.2.0.0");
        configure("stand-in-secret", server.getCertificate());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void configure(String password, Certificate pinned) throws BackendException {
        api.setServerUrl(server.getBaseUrl());
        api.setCertificatePinning(true, new Certificate[]{pinned});
        api.setAppKey("stand-in-app");
        api.setAppSecret(password);
    }

    /** The next call the core is handed, as {method name, arguments}. */
    private Object[] next() throws InterruptedException {
        // Each round runs 50 ms of main-looper tasks, where results may be posted, then waits up
        // to 50 ms of real time; after 200 rounds, about 10 s of real waiting, it fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Object[] call = calls.poll(50, TimeUnit.MILLISECONDS);
            if (call != null) {
                return call;
            }
        }
        throw new AssertionError("the core was handed nothing");
    }

    private static ErrorInfo resultOf(Object[] call, String method) {
        assertEquals(method, call[0]);
        // The result ErrorInfo is always the first argument; a wrong method name fails the
        // assertion before the cast.
        return (ErrorInfo) ((Object[]) call[1])[0];
    }

    private String initiate() throws Exception {
        api.initiateRegistration(42L, "push-token", PushKind.FCM, PHONE, new RfInterfaces(true, true, false, false), NotificationChannel.SMS);
        Object[] call = next();
        assertTrue(resultOf(call, "setPendingRegistration").isSuccessful());
        // The new instance id is setPendingRegistration's second argument; feeding it back as
        // getPendingInstanceId lets register() find the pending registration.
        String instanceId = (String) ((Object[]) call[1])[1];
        answers.put("getPendingInstanceId", instanceId);
        return instanceId;
    }

    private String register() throws Exception {
        String instanceId = initiate();
        api.register(backend.getSmsCode(PHONE));
        assertTrue(resultOf(next(), "completeRegistration").isSuccessful());
        // After completion the same id becomes the getInstanceId answer, which the calls made
        // after registration read.
        answers.put("getInstanceId", instanceId);
        return instanceId;
    }

    @Test
    public void registrationNeedsTheSmsCode() throws Exception {
        String instanceId = initiate();

        // A wrong code comes back as a remote error through onRegistrationChanged and leaves the
        // pending registration usable, as the retry with the right code shows.
        api.register("wrong");
        assertEquals(ErrorType.BACKEND_REMOTE_ERROR, resultOf(next(), "onRegistrationChanged").getType());
        assertFalse(backend.isRegistered(instanceId));

        api.register(backend.getSmsCode(PHONE));
        Object[] call = next();
        assertTrue(resultOf(call, "completeRegistration").isSuccessful());
        // completeRegistration carries the id from the initiation, not a new one.
        assertEquals(instanceId, ((Object[]) call[1])[1]);
        assertTrue(backend.isRegistered(instanceId));
    }

    @Test
    public void unregisterForgetsTheRegistration() throws Exception {
        // A request refused before it is sent still reaches the unregister result.
        answers.put("getInstanceId", "");
        // The refusal arrives through onUnrecoverableError with INVALID_BACKEND_PARAMETERS, the
        // same callback that reports the successful unregister below.
        api.unregister();
        assertEquals(ResultCode.INVALID_BACKEND_PARAMETERS.getCode(),
                resultOf(next(), "onUnrecoverableError").getDetail().getCode());

        String instanceId = register();

        api.unregister();

        assertTrue(resultOf(next(), "onUnrecoverableError").isSuccessful());
        assertFalse(backend.isRegistered(instanceId));
    }

    @Test
    public void fileSyncTakesTheBackendsRounds() throws Exception {
        register();
        answers.put("getTimestamp", 1L);
        answers.put("getMigrationInfo", new ArrayList<>());
        // The core runs the LC operation that deploys file 1.
        answers.put("resolveKey", "{}");

        api.syncNeonFiles(true);

        // The backend data yields two rounds, for files 1 and 2, each with two meta entries and a
        // stored counter of 3; the sync then ends with a successful handleError.
        for (long fileId : new long[]{1, 2}) {
            Object[] update = next();
            assertEquals("handleFileUpdate", update[0]);
            FileSyncState file = (FileSyncState) ((Object[]) update[1])[0];
            // The file id is compared through getApplicationId of the file's id.
            assertEquals(fileId, file.getFile().getFileId().getApplicationId());
            assertEquals(2, file.getMetaList().size());
            Object[] counter = next();
            assertEquals("setCounter", counter[0]);
            assertEquals(3L, ((Object[]) counter[1])[0]);
        }
        assertTrue(resultOf(next(), "handleError").isSuccessful());
    }

    @Test
    public void lcMessagesAreSentThenRemoved() throws Exception {
        String instanceId = register();
        JSONArray messages = new JSONArray().put(new JSONObject().put("message", "AQID"));
        answers.put("getPendingLcMessages", messages);

        api.syncLcMessages();

        // The core marks the messages pending, then removes them, then gets a successful
        // handleFailure; the backend keeps exactly the array it was sent.
        assertEquals("markLcPending", next()[0]);
        assertEquals("removePendingLcMessages", next()[0]);
        assertTrue(resultOf(next(), "handleFailure").isSuccessful());
        assertEquals(messages.toString(), backend.getLcMessages(instanceId).toString());
    }

    @Test
    public void deviceInfoUpdateReachesTheBackend() throws Exception {
        String instanceId = register();

        // Only the OS version and push token are given; the backend must show them under osVersion
        // and pushId.
        api.updateDeviceInfo(new DeviceInfo(null, "15", null, null, null, "new-token", null, null, null));

        assertTrue(resultOf(next(), "applyDeviceInfos").isSuccessful());
        assertEquals("15", backend.getDeviceInfo(instanceId).getString("osVersion"));
        assertEquals("new-token", backend.getDeviceInfo(instanceId).getString("pushId"));
    }

    @Test
    public void failedCoreStepIsReportedAsLastOperation() throws Exception {
        String instanceId = register();
        answers.put("getTimestamp", 1L);
        answers.put("getMigrationInfo", new ArrayList<>());
        // handleFileUpdate now throws, so the first round fails inside the core.
        answers.put("handleFileUpdate", new SdkCoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "store full"), "store full"));

        api.syncNeonFiles(true);

        ErrorInfo failure = resultOf(next(), "handleError");
        assertEquals(ErrorType.CORE_ERROR, failure.getType());
        // After the CORE_ERROR result, a last-operation report goes to the backend, and its
        // outcome arrives through onRegistrationCleared.
        assertTrue(resultOf(next(), "onRegistrationCleared").isSuccessful());
        JSONObject report = backend.getLastOperations(instanceId).getJSONObject(0);
        assertEquals(failure.getDetail().getCode(), report.getJSONObject("status").getInt("code"));
        assertTrue(report.getString("correlationId").startsWith("stand-in-"));
    }

    @Test
    public void failedLastOperationReportReachesTheCoreAsFailure() throws Exception {
        register();
        answers.put("getTimestamp", 1L);
        answers.put("getMigrationInfo", new ArrayList<>());
        answers.put("resolveKey", "{}");
        api.syncNeonFiles(true);
        // The first round runs with the original answers and secret, so it succeeds.
        assertEquals("handleFileUpdate", next()[0]);
        assertEquals("setCounter", next()[0]);

        // The second round goes out on the connection it began with; its failure report goes out
        // with the new credentials, which the backend refuses.
        answers.put("handleFileUpdate", new SdkCoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "store full"), "store full"));
        configure("wrong-secret", server.getCertificate());

        assertEquals(ErrorType.CORE_ERROR, resultOf(next(), "handleError").getType());
        ErrorInfo report = resultOf(next(), "onRegistrationCleared");
        assertEquals(ErrorType.BACKEND_HTTP_ERROR, report.getType());
        // The report's own 401 reaches the core through onRegistrationCleared as a
        // BACKEND_HTTP_ERROR, after the round's CORE_ERROR.
        assertEquals(401, report.getDetail().getCode());
    }

    @Test
    public void requestThreadsEndWithTheirCalls() throws Exception {
        // Threads alive before the test are excluded, so only threads started during registration
        // are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        register();

        // Threads get up to 100 × 20 ms, about 2 s, to end after their calls before the count must
        // be zero.
        for (int i = 0; i < 100 && idleExecutorThreadsSince(before) > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, idleExecutorThreadsSince(before));
    }

    /** Threads started since then that wait in an executor's queue for more work. */
    private static long idleExecutorThreadsSince(Set<Thread> before) {
        // A thread counts as idle when its stack holds LinkedBlockingQueue.take, where an executor
        // worker waits with no task; next() uses poll, so the test's own queue never matches.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> !before.contains(thread.getKey()))
                .filter(thread -> Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("take")
                        && frame.getClassName().equals(LinkedBlockingQueue.class.getName())))
                .count();
    }

    @Test
    public void httpErrorReachesTheCallerAsHttpError() throws Exception {
        // With the wrong secret, the very first request is refused before any registration exists.
        configure("wrong-secret", server.getCertificate());

        api.initiateRegistration(42L, "push-token", PushKind.FCM, PHONE, new RfInterfaces(true, true, false, false), NotificationChannel.SMS);

        ErrorInfo failure = resultOf(next(), "abortRegistration");
        assertEquals(ErrorType.BACKEND_HTTP_ERROR, failure.getType());
        // The detail code is the HTTP status itself.
        assertEquals(401, failure.getDetail().getCode());
    }

    @Test
    public void serverOutsideThePinnedSetAndPlainHttpAreRefused() throws Exception {
        // A second server supplies a certificate the main server does not present; only its
        // certificate is needed, so it is stopped at once.
        StandInServer other = new StandInServer(0);
        try {
            configure("stand-in-secret", other.getCertificate());
        } finally {
            other.stop();
        }

        // The request still goes to the main server, whose certificate is no longer pinned, so it
        // fails with HTTP_SSL_PINNING as a BACKEND_ERROR.
        api.initiateRegistration(42L, "push-token", PushKind.FCM, PHONE, new RfInterfaces(true, true, false, false), NotificationChannel.SMS);

        ErrorInfo failure = resultOf(next(), "abortRegistration");
        assertEquals(ErrorType.BACKEND_ERROR, failure.getType());
        assertEquals(ResultCode.HTTP_SSL_PINNING.getCode(), failure.getDetail().getCode());

        // A plain http URL is refused by setServerUrl itself: the error is thrown to the caller,
        // not reported to the core.
        BackendException refused = assertThrows(BackendException.class,
                () -> api.setServerUrl("http://localhost:" + server.getPort() + "/"));
        assertEquals(ResultCode.INVALID_BACKEND_PARAMETERS.getCode(), refused.getError().getDetail().getCode());
    }
}
