/*
 * Drives OperationDispatcher.dispatch with LC requests built by the helpers at the bottom. Each
 * call returns a JSON answer whose status code is 0 on success. KeyStorage holds the file data in
 * the SDK database, and ReaderStore holds the reader side: plugin entries, the file lock and
 * per-interface connection state. @Before deletes the stored files, so each test begins with an
 * empty store.
 */
package app.lc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.device.CommandRouter.LifecycleState;
import app.model.AppletId;
import app.nfc.InterfaceSource;
import app.storage.KeyStorage;
import app.storage.RecordStoreHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

/**
 * S4: the LC operations as OperationDispatcher runs them for the backend's operations, on the LC
 * file store in the SDK database.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationDispatcherTest {

    /**
     * Sent as keyK2RW on deploy. Reads never return this key, only its SHA-256 hash under
     * keyK2RWHash.
     */
    private static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    private KeyStorage keyStorage;
    private ReaderStore readerStore;
    private OperationDispatcher dispatcher;

    @Before
    public void emptyStore() throws Exception {
        keyStorage = new KeyStorage(RuntimeEnvironment.getApplication());
        keyStorage.deleteFiles();
        readerStore = new ReaderStore();
        dispatcher = new OperationDispatcher(keyStorage, readerStore);
    }

    @Test
    public void deployReadBackWriteAndDelete() throws Exception {
        JSONObject deployed = dispatcher.dispatch(deploy(file(1, 32, "main data 16 by"), file(2, 16, null)));
        assertEquals(0, code(deployed));
        JSONArray list = deployed.getJSONArray("fileList");
        // JSONObject has no value equality, so the file names are compared through toString.
        assertEquals(AppletId.toName(name(1)).toString(), list.getJSONObject(0).getJSONObject("fileName").toString());
        // This precondition is what a later write to the subfile has to present.
        String subPrecondition = list.getJSONObject(1).getString("precondition");

        JSONObject read = dispatcher.dispatch(read(range(1, 0, 32), range(2, 0, 16)));
        assertEquals(0, code(read));
        JSONObject main = read.getJSONArray("fileList").getJSONObject(0);
        assertEquals(32, main.getLong("fileSize"));
        // The 15 bytes deployed are read back zero-padded to the 32-byte file size.
        assertArrayEquals(Arrays.copyOf("main data 16 by".getBytes(), 32), decode(main.getString("data")));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(KEY), decode(main.getString("keyK2RWHash")));
        assertTrue(main.getJSONObject("rfInterfaces").getBoolean("blePeripheral"));

        byte[] data = "written 16 bytes".getBytes();
        // A write that presents the current precondition succeeds and returns a new one. The
        // following read reports that new value, so every write replaces the precondition.
        JSONObject written = dispatcher.dispatch(write(2, data, subPrecondition));
        assertEquals(0, code(written));
        assertFalse(subPrecondition.equals(written.getString("precondition")));
        JSONObject sub = dispatcher.dispatch(read(range(2, 0, 16))).getJSONArray("fileList").getJSONObject(0);
        assertArrayEquals(data, decode(sub.getString("data")));
        assertEquals(written.getString("precondition"), sub.getString("precondition"));

        // The plugin gets an entry for the main file so that the delete can be seen removing it.
        readerStore.addEntry(name(1), true, true, true);
        // No precondition is sent for the subfile here, and the delete still succeeds.
        JSONObject deleted = dispatcher.dispatch(delete(new JSONObject().put("fileName", AppletId.toName(name(2))),
                new JSONObject().put("fileName", AppletId.toName(name(1)))));
        assertEquals(0, code(deleted));
        assertNull(readerStore.getEntry(name(1)));
        assertEquals(ErrorCode.FILE_NOT_FOUND.getCode(), code(dispatcher.dispatch(read(range(1, 0, 16)))));
    }

    @Test
    public void missingFileMisalignedLengthAndWrongPreconditionAnswers() throws Exception {
        JSONObject missing = dispatcher.dispatch(read(range(7, 0, 16)));
        assertEquals(ErrorCode.FILE_NOT_FOUND.getCode(), code(missing));
        assertEquals("File not found", missing.getJSONObject("status").getString("description"));

        // A file size of 40 is refused as not page aligned, while the 16 and 32 used elsewhere are
        // accepted.
        JSONObject misaligned = dispatcher.dispatch(deploy(file(1, 40, null)));
        assertEquals(ErrorCode.INVALID_PARAMETER.getCode(), code(misaligned));
        assertEquals("dataLength is not page aligned", misaligned.getJSONObject("status").getString("info"));
        // The refused deploy leaves nothing behind.
        assertEquals(ErrorCode.FILE_NOT_FOUND.getCode(), code(dispatcher.dispatch(read(range(1, 0, 16)))));

        dispatcher.dispatch(deploy(file(1, 32, null), file(2, 16, null)));
        // The 8-byte length causes the refusal, not the empty precondition: the 16-byte write with
        // an empty precondition in the reopen test succeeds.
        assertEquals(ErrorCode.INVALID_PARAMETER.getCode(), code(dispatcher.dispatch(write(2, new byte[8], ""))));
        // An offset of 8 is refused the same way as a misaligned length.
        assertEquals(ErrorCode.INVALID_PARAMETER.getCode(), code(dispatcher.dispatch(read(range(1, 8, 16)))));

        // The main file is deleted first; the subfile's precondition then fails, so both stay.
        readerStore.addEntry(name(1), true, true, true);
        String stored = dispatcher.dispatch(read(range(2, 0, 16))).getJSONArray("fileList").getJSONObject(0)
                .getString("precondition");
        JSONObject refused = dispatcher.dispatch(delete(new JSONObject().put("fileName", AppletId.toName(name(1))),
                new JSONObject().put("fileName", AppletId.toName(name(2))).put("precondition", encode(new byte[16]))));
        assertEquals(ErrorCode.FILE_WRONG_PRECONDITION.getCode(), code(refused));
        // The refusal reports the stored precondition in info, so the caller learns the current
        // value.
        assertEquals(stored, refused.getJSONObject("status").getString("info"));
        // The main file's plugin entry survives as well, so the failed delete removed nothing at
        // all.
        assertNotNull(readerStore.getEntry(name(1)));
        assertEquals(0, code(dispatcher.dispatch(read(range(1, 0, 32), range(2, 0, 16)))));
    }

    @Test
    public void deployWaitsForAReaderHoldingTheFileLock() throws Exception {
        // The test thread takes the lock as a reader would. Another thread releases it after 500
        // ms, so the lock is not tied to the thread that took it.
        assertTrue(readerStore.acquireFileLock());
        Thread reader = new Thread(() -> {
            try {
                // An interruption only shortens the wait; the lock is released either way.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            readerStore.releaseFileLock();
        });
        reader.start();
        long start = System.currentTimeMillis();
        assertEquals(0, code(dispatcher.dispatch(deploy(file(1, 16, null)))));
        // The deploy returns only after the release, at least 500 ms after it started.
        assertTrue(System.currentTimeMillis() - start >= 500);
        assertEquals(0, code(dispatcher.dispatch(read(range(1, 0, 16)))));
    }

    @Test
    public void deploysOfTwoConnectionsAtOnceEachWriteTheirOwnFiles() throws Exception {
        // A door reader holds file 1, so the first deploy waits for it after reading its request.
        ConnectionContext reader = readerStore.getInterfaceState(InterfaceSource.BLE_PERIPHERAL);
        // The BLE reader appears mid-operation on file 1: it has a pending item, is challenged and
        // was active just now. The first deploy therefore has to wait for it.
        reader.setPendingItem(name(1));
        reader.setStateValue(LifecycleState.eLC_State_challenged);
        reader.updateLastActivity();
        JSONObject firstRequest = deploy(file(1, 16, null), file(2, 16, null));
        JSONObject[] answers = new JSONObject[2];
        Thread first = new Thread(() -> answers[0] = dispatcher.dispatch(firstRequest));
        first.start();
        // Polls until the LC interface is queued, that is, until the first deploy has read its
        // request and is waiting.
        while (!readerStore.getInterfaceState(InterfaceSource.LC).isQueued()) {
            Thread.sleep(10);
        }
        // This dispatcher shares the database but has its own ReaderStore, so the waiting reader
        // does not block it.
        OperationDispatcher other = new OperationDispatcher(keyStorage, new ReaderStore());
        JSONObject secondRequest = deploy(file(3, 16, null), file(4, 16, null)).put("mainFileName", AppletId.toName(name(3)));
        Thread second = new Thread(() -> answers[1] = other.dispatch(secondRequest));
        second.start();
        // The second deploy gets up to a second to finish while the first is still waiting.
        second.join(1000);
        // Moving the reader to ready lets the first deploy proceed.
        reader.setStateValue(LifecycleState.eLC_State_ready);
        first.join();
        second.join();

        // Each answer names its own main file, so the deploys that ran at the same time did not
        // mix their requests.
        assertEquals(AppletId.toName(name(1)).toString(),
                answers[0].getJSONArray("fileList").getJSONObject(0).getJSONObject("fileName").toString());
        assertEquals(AppletId.toName(name(3)).toString(),
                answers[1].getJSONArray("fileList").getJSONObject(0).getJSONObject("fileName").toString());
        assertEquals(0, code(dispatcher.dispatch(read(range(1, 0, 16), range(2, 0, 16)))));
    }

    @Test
    public void filesAndTheirDataAreThereAfterAReopen() throws Exception {
        dispatcher.dispatch(deploy(file(1, 32, "kept over reopen"), file(2, 16, null)));
        assertEquals(0, code(dispatcher.dispatch(write(2, "written, no lock".getBytes(), ""))));
        JSONObject before = dispatcher.dispatch(read(range(1, 0, 32), range(2, 0, 16)));

        // Closing the shared helper makes the new KeyStorage reopen the database, so the read
        // below comes from disk.
        RecordStoreHelper.getInstance(RuntimeEnvironment.getApplication(), "ARFAD", 1).close();
        KeyStorage reopened = new KeyStorage(RuntimeEnvironment.getApplication());
        JSONObject after = new OperationDispatcher(reopened, new ReaderStore())
                .dispatch(read(range(1, 0, 32), range(2, 0, 16)));
        // The whole answer must match, including data, sizes, hashes and preconditions.
        assertEquals(before.toString(), after.toString());
        // Only the main file is listed as a key; the subfile is not.
        assertEquals(Arrays.asList(name(1)), reopened.listKeys());
    }

    private static AppletId name(long fileId) throws Exception {
        return new AppletId(4, fileId);
    }

    private static JSONObject request(String operation) throws Exception {
        // Every request carries API version 3 and the LC caller along with its operation name.
        return new JSONObject().put("apiVersion", 3).put("caller", "LC").put("operation", operation);
    }

    private static JSONObject file(long fileId, long fileSize, String data) throws Exception {
        JSONObject file = new JSONObject().put("fileName", AppletId.toName(name(fileId)))
                .put("fileType", 1).put("fileSize", fileSize)
                .put("rfInterfaces", new JSONObject().put("blePeripheral", true).put("nfcHce", true))
                .put("keyK2RW", encode(KEY));
        // data is optional; without it the file is deployed with no content of its own.
        return data == null ? file : file.put("data", encode(data.getBytes()));
    }

    private static JSONObject deploy(JSONObject... files) throws Exception {
        // Deploy, read and delete all name file 1 as the main file. The concurrent test overrides
        // this with put for its second connection.
        return request("LC_DEPLOY_2").put("mainFileName", AppletId.toName(name(1))).put("fileList", new JSONArray(files));
    }

    private static JSONObject range(long fileId, int offset, int length) throws Exception {
        return new JSONObject().put("fileName", AppletId.toName(name(fileId))).put("dataOffset", offset)
                .put("dataLength", length);
    }

    private static JSONObject read(JSONObject... ranges) throws Exception {
        return request("LC_READ_2").put("mainFileName", AppletId.toName(name(1))).put("fileList", new JSONArray(ranges));
    }

    private static JSONObject write(long fileId, byte[] data, String precondition) throws Exception {
        return request("LC_WRITE").put("fileName", AppletId.toName(name(fileId))).put("data", encode(data))
                .put("dataOffset", 0).put("precondition", precondition);
    }

    private static JSONObject delete(JSONObject... files) throws Exception {
        return request("LC_DELETE_2").put("mainFileName", AppletId.toName(name(1))).put("fileList", new JSONArray(files));
    }

    private static int code(JSONObject response) throws Exception {
        return response.getJSONObject("status").getInt("code");
    }

    private static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
