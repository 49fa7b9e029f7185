package app.storage;

import android.content.Context;

import app.codec.Codec;
import app.codec.CodecException;
import app.model.AppletId;
import app.model.FileException;

import common.RfInterfaces;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.provisioning.LabeledPayload;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The LC file store: the main files and subfiles the LC deploys, with their key material and data.
 * The entries are held in memory and kept in the SDK database, one record per file name in the
 * table LC_FILES, holding the entry's JSON form (the LC_DEPLOY_2 item form plus its main file name
 * and precondition).
 * <p>
 * A transaction (begin, commit, rollback) groups changes in memory; a rollback restores the
 * entries as they were at its begin. Changes reach the database with persistChanges, or earlier
 * with flushChanges; a rollback after a flush writes the restored entries back. writeData outside
 * a transaction is written at once. Every change gives the entry a new precondition.
 */
public class KeyStorage {

    private static final String TABLE = "LC_FILES";
    /** The SDK database (CertificateStore.DbName.DB_SDK) and its version, as CertDatabase opens it. */
    private static final String DATABASE = "ARFAD";
    private static final int DATABASE_VERSION = 1;
    private static final int PRECONDITION_LENGTH = 16;

    private final RecordStore store;
    private final SecureRandom random = new SecureRandom();

    /** The entries by file name; null until loaded from the database. */
    private Map<String, FileEntry> entries = null;
    /** Names of the entries changed since they were last written to the database. */
    private final Set<String> changed = new HashSet<>();
    /** The entries at the begin of the open transaction; null when none is open. */
    private Map<String, FileEntry> snapshot = null;
    private Set<String> touched = null;
    private boolean flushed = false;

    public KeyStorage(Context context) {
        this.store = new SqliteRecordStore(new Object());
        this.store.attachDatabase(RecordStoreHelper.getInstance(context, DATABASE, DATABASE_VERSION));
    }

    public synchronized FileEntry openEntry(AppletId fileName, boolean readOnly) throws StorageException {
        FileEntry entry = load().get(key(fileName));
        if (entry == null) {
            throw new EntryNotFoundException("File not found: " + key(fileName));
        }
        return entry.copy();
    }

    /**
     * The ids of the main files held.
     */
    public synchronized ArrayList<AppletId> listKeys() throws StorageException {
        ArrayList<AppletId> keys = new ArrayList<>();
        for (FileEntry entry : load().values()) {
            if (entry.isMainFile()) {
                keys.add(entry.getAppletId());
            }
        }
        return keys;
    }

    public boolean verifyPrecondition(byte[] stored, byte[] given) {
        return MessageDigest.isEqual(stored, given);
    }

    /**
     * Parses one LC_DEPLOY_2 file item: fileName, fileType, fileSize and rfInterfaces, and
     * optionally keyDeriveInfo, keyK2E, keyK2RO, keyK2RW, keyK2WO, data (at most fileSize bytes,
     * the rest of the file is zero) and precondition.
     */
    public FileEntry parseEntry(JSONObject item, AppletId mainFileName)
            throws StorageException, FileException, JSONException {
        AppletId fileName = AppletId.parse(item.getJSONObject("fileName"));
        long fileSize = item.getLong("fileSize");
        if (fileSize < 0 || fileSize > Integer.MAX_VALUE) {
            throw new StorageException("fileSize out of range");
        }
        byte[] content = optBytes(item, "data");
        if (content.length > fileSize) {
            throw new StorageException("data longer than fileSize");
        }
        byte[] data = new byte[(int) fileSize];
        System.arraycopy(content, 0, data, 0, content.length);
        return new FileEntry(fileName, mainFileName, item.getInt("fileType"),
                RfInterfaces.fromJson(item.getJSONObject("rfInterfaces")),
                optBytes(item, "keyDeriveInfo"), optBytes(item, "keyK2E"), optBytes(item, "keyK2RO"),
                optBytes(item, "keyK2RW"), optBytes(item, "keyK2WO"), data,
                optBytes(item, "precondition"), item.has("precondition"));
    }

    /**
     * Stores the entry, replacing one of the same name, and gives it (the passed object too) a new
     * precondition.
     */
    public synchronized void writeEntry(FileEntry entry) throws StorageException {
        load();
        entry.setPrecondition(newPrecondition());
        put(entry.copy());
    }

    public synchronized void deleteEntry(AppletId fileName) throws StorageException {
        String name = key(fileName);
        if (load().remove(name) == null) {
            throw new EntryNotFoundException("File not found: " + name);
        }
        markChanged(name);
    }

    /**
     * Writes data into the stored file at the offset; the passed entry gets the new data and
     * precondition too.
     */
    public synchronized void writeData(FileEntry entry, long dataOffset, byte[] data) throws StorageException {
        FileEntry stored = load().get(key(entry.getAppletId()));
        if (stored == null) {
            throw new EntryNotFoundException("File not found: " + key(entry.getAppletId()));
        }
        FileEntry updated = stored.copy();
        byte[] content = updated.getData();
        System.arraycopy(data, 0, content, (int) dataOffset, data.length);
        updated.setData(content);
        updated.setPrecondition(newPrecondition());
        put(updated);
        if (snapshot == null) {
            persist();
        }
        entry.setData(updated.getData());
        entry.setPrecondition(updated.getPrecondition());
    }

    public synchronized void beginTransaction() throws StorageException {
        if (snapshot != null) {
            throw new StorageException("Transaction already open");
        }
        snapshot = new LinkedHashMap<>(load());
        touched = new HashSet<>();
        flushed = false;
    }

    public synchronized void commitTransaction() throws StorageException {
        if (snapshot == null) {
            throw new StorageException("No transaction open");
        }
        snapshot = null;
        touched = null;
    }

    public synchronized void rollbackTransaction() throws StorageException {
        if (snapshot == null) {
            throw new StorageException("No transaction open");
        }
        entries = snapshot;
        changed.addAll(touched);
        snapshot = null;
        touched = null;
        if (flushed) {
            persist();
        }
    }

    /**
     * Writes the changes made so far to the database, also inside a transaction.
     */
    public synchronized void flushChanges() throws StorageException {
        persist();
        if (snapshot != null) {
            flushed = true;
        }
    }

    public synchronized void persistChanges() throws StorageException {
        persist();
    }

    /**
     * Ends an open transaction with a rollback, writes what is not yet written and lets go of the
     * entries in memory; the next use loads them again. Failures are ignored.
     */
    public synchronized void close() {
        try {
            if (snapshot != null) {
                rollbackTransaction();
            }
            persist();
        } catch (StorageException e) {
            // nothing more can be done while closing
        }
        entries = null;
        changed.clear();
    }

    /**
     * Removes every file.
     */
    public synchronized void deleteFiles() throws StorageException {
        try {
            if (store.hasTable(TABLE)) {
                store.dropTable(TABLE);
            }
        } catch (StoreException e) {
            throw new StorageException(e);
        }
        entries = new LinkedHashMap<>();
        changed.clear();
        snapshot = null;
        touched = null;
    }

    private Map<String, FileEntry> load() throws StorageException {
        if (entries == null) {
            Map<String, FileEntry> loaded = new LinkedHashMap<>();
            try {
                if (store.hasTable(TABLE)) {
                    for (LabeledPayload record : store.getAllRecords(TABLE)) {
                        JSONObject json = new JSONObject(new String(record.getData(), StandardCharsets.UTF_8));
                        FileEntry entry = parseEntry(json, AppletId.parse(json.getJSONObject("mainFileName")));
                        loaded.put(record.getLabel(), entry);
                    }
                }
            } catch (StoreException | JSONException | FileException e) {
                throw new StorageException(e);
            }
            entries = loaded;
        }
        return entries;
    }

    private void persist() throws StorageException {
        if (changed.isEmpty()) {
            return;
        }
        try {
            if (!store.hasTable(TABLE)) {
                store.createTable(TABLE);
            }
            store.beginTransaction();
            try {
                for (String name : changed) {
                    FileEntry entry = entries.get(name);
                    if (entry != null) {
                        store.putRecord(TABLE, new LabeledPayload(name, toJson(entry).getBytes(StandardCharsets.UTF_8)));
                    } else if (store.getRecord(TABLE, name) != null) {
                        store.deleteRecord(TABLE, name);
                    }
                }
                store.commitTransaction();
            } catch (StoreException | JSONException | FileException | CodecException e) {
                store.rollbackTransaction();
                throw e;
            }
        } catch (StoreException | JSONException | FileException | CodecException e) {
            throw new StorageException(e);
        }
        changed.clear();
    }

    private static String toJson(FileEntry entry) throws JSONException, FileException, CodecException {
        JSONObject json = new JSONObject();
        json.put("fileName", AppletId.toFileName(entry.getAppletId()));
        json.put("mainFileName", AppletId.toFileName(entry.getMainFileId()));
        json.put("fileType", entry.getFileType());
        json.put("fileSize", entry.getFileSize());
        json.put("rfInterfaces", RfInterfaces.toJson(entry.getRfInterfaces()));
        json.put("keyDeriveInfo", Codec.encode(entry.getKeyDeriveInfo()));
        json.put("keyK2E", Codec.encode(entry.getKeyK2E()));
        json.put("keyK2RO", Codec.encode(entry.getKeyK2RO()));
        json.put("keyK2RW", Codec.encode(entry.getKeyK2RW()));
        json.put("keyK2WO", Codec.encode(entry.getKeyK2WO()));
        json.put("data", Codec.encode(entry.getData()));
        json.put("precondition", Codec.encode(entry.getPrecondition()));
        return json.toString();
    }

    private void put(FileEntry entry) throws StorageException {
        String name = key(entry.getAppletId());
        entries.put(name, entry);
        markChanged(name);
    }

    private void markChanged(String name) {
        changed.add(name);
        if (touched != null) {
            touched.add(name);
        }
    }

    private byte[] newPrecondition() {
        byte[] precondition = new byte[PRECONDITION_LENGTH];
        random.nextBytes(precondition);
        return precondition;
    }

    private static String key(AppletId fileName) throws StorageException {
        try {
            return fileName.getName();
        } catch (FileException e) {
            throw new StorageException(e);
        }
    }

    private static byte[] optBytes(JSONObject item, String name) throws StorageException, JSONException {
        if (!item.has(name)) {
            return new byte[0];
        }
        try {
            return Codec.decode(item.getString(name));
        } catch (CodecException e) {
            throw new StorageException(name + ": " + e.getMessage());
        }
    }
}
