/*
 * Persists the SDK's settings, registration, device info, files, certificates and a queue of LC
 * messages in two SQLite-backed record stores, encrypting each value through the key store given
 * to setKeyStore. Calls follow a fixed order: open first, then plain reads such as
 * readProtectionLevel that need no key store, then setKeyStore before any encrypted read or write.
 * Every typed setter and getter funnels through write or read. These map the logical table with
 * layoutTable, pick the key id with tableId and pick the record table with valueTable. Queue
 * messages go to the LC store and are marked, fetched and deleted in batches, and every kind of
 * failure surfaces as a CertException built by failure.
 */
package app.cert;

import android.content.Context;

import app.files.model.FileInfo;
import app.files.model.FileRequest;
import app.files.model.LcMessage;
import app.files.model.OsType;
import app.files.model.PushKind;
import app.model.FileState;
import app.model.MessageMapper;
import app.model.ProjectFile;
import app.storage.RecordStoreHelper;
import app.storage.SqliteRecordStore;

import common.RfInterfaces;
import common.SecurityCategory;

import keystore.KeyStoreBase;
import keystore.KeyStoreError;

import model.CipherPayload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import requests.PrepareRequest;

import sdk.core.BaseException;
import sdk.core.ErrorCode;
import sdk.core.ErrorFactory;
import sdk.provisioning.KeyedPayload;
import sdk.provisioning.LabeledPayload;
import sdk.provisioning.PairedPayload;
import sdk.provisioning.SerializationUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;

/**
 * The SDK's store: two SQLite databases, the SDK one ("ARFAD") holding the configuration,
 * registration, device-info, file and certificate tables, and the LC one ("HFGRT") holding the
 * queue of LC messages for the backend. Every value is a record encrypted by the key store with
 * its table's key. A table's key material (IV, data key, key version, table secret) and the
 * protection level are stored unencrypted in the SDK configuration table, since they are needed
 * to pick the key store and open the tables.
 * <p>
 * At level NONE (stores made before levels were stored) each logical table is a table of its
 * own. At every other level the registration, BLE, device-info and certificate values live in the
 * SDK configuration table, under its key.
 */
public class CertDatabase extends CertificateStore {

    /**
     * Passed to both database helpers in open, so the two databases share one schema version.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String PROTECTION_LEVEL = "protectionLevel";
    // The ids under which the values are stored.
    private static final String REGISTERED = "registered";
    /**
     * Several stored ids differ from their constant names; this one is stored as "label". The
     * strings, not the names, find existing records, so changing a string leaves earlier values
     * unreadable.
     */
    private static final String INSTANCE_ID = "label";
    private static final String MOBILE_APP_ID = "timestamp";
    private static final String DEVICE_ID = "token";
    private static final String COUNTER = "counter";
    private static final String PUSH_KIND = "registrationStatus";
    private static final String PUSH_TOKEN = "hardwareVersion";
    private static final String STATE = "state";
    private static final String SDK_VERSION = "firmwareVersion";
    private static final String OS_VERSION = "name";
    private static final String MANUFACTURER = "deviceSerial";
    private static final String MODEL = "deviceName";
    private static final String SUPPORTED_INTERFACES = "supportedInterfaces";
    private static final String SECURITY_CATEGORY = "securityCategory";
    /**
     * Prefix of every file record id; getEntries skips any record in the files table whose id
     * lacks it.
     */
    private static final String FILE_PREFIX = "file:";

    private final Context context;
    private final SqliteRecordStore sdkStore;
    private final SqliteRecordStore lcStore;
    /**
     * Null until setKeyStore runs. While it is null, layoutTable uses the merged layout and every
     * encrypted read or write fails in keyStore().
     */
    private KeyStoreBase keyStore;
    private boolean firstRun;

    /**
     * Only builds the two stores; nothing is attached until open runs, so every other call must
     * wait for it.
     */
    public CertDatabase(Context context) {
        this.context = context;
        this.sdkStore = new SqliteRecordStore(new Object());
        this.lcStore = new SqliteRecordStore(new Object());
    }

    /**
     * If either helper throws a RuntimeException, it becomes a GENERAL_ERROR CertException
     * carrying the given message.
     */
    public void open() throws CertException {
        try {
            sdkStore.attachDatabase(RecordStoreHelper.getInstance(context, getDatabaseName(DbName.DB_SDK), DATABASE_VERSION));
            lcStore.attachAltDatabase(RecordStoreHelper.getAltInstance(context, getDatabaseName(DbName.DB_LC_MESSAGES), DATABASE_VERSION));
        } catch (RuntimeException e) {
            throw failure("Unable to open database", e);
        }
    }

    /**
     * True while the SDK database holds no configuration table.
     */
    public boolean isNewDatabase() throws CertException {
        // SDK_CONFIG maps to itself in layoutTable and lives in the SDK store, so this answer does
        // not depend on whether a key store is set.
        return !tableExists(TableName.TABLE_SDK_CONFIG);
    }

    /**
     * Records whether the initializer found the store new.
     */
    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public void setKeyStore(KeyStoreBase keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Drops every table of both databases. Failures are ignored, so whatever could be dropped is.
     */
    public void reset() {
        // Uses getTableKey directly, not layoutTable, so every table name is tried in the store
        // that owns it, whatever the layout.
        for (TableName table : TableName.values()) {
            try {
                SqliteRecordStore store = storeFor(table);
                if (store.hasTable(getTableKey(table))) {
                    store.dropTable(getTableKey(table));
                }
            } catch (Exception e) {
                // the next table is still dropped
            }
        }
    }

    public void clear() {
        // Same as reset: the tables are dropped rather than emptied, so they must be created again
        // before use.
        reset();
    }

    public void begin() throws CertException {
        // Both databases join one logical transaction, so each begin must be matched by a commit
        // or a rollback that covers both.
        try {
            sdkStore.beginTransaction();
            lcStore.beginTransaction();
        } catch (BaseException e) {
            throw failure("Unable to begin a transaction", e);
        }
    }

    public void commit() throws CertException {
        // The SDK database commits before the LC one, so an exception from the LC commit arrives
        // after the SDK changes are already kept.
        try {
            sdkStore.commitTransaction();
            lcStore.commitTransaction();
        } catch (BaseException e) {
            throw failure("Unable to commit", e);
        }
    }

    public void rollback() throws CertException {
        try {
            // The finally block rolls back the LC database even when the SDK rollback throws; only
            // the SDK error is reported.
            sdkStore.rollbackTransaction();
        } catch (BaseException e) {
            throw failure("Unable to roll back", e);
        } finally {
            try {
                lcStore.rollbackTransaction();
            } catch (BaseException e) {
                // the SDK database's outcome is the one reported
            }
        }
    }

    public boolean tableExists(TableName table) throws CertException {
        try {
            // Checks the physical table under the current layout, so at a merged level asking
            // about TABLE_REGISTRATION tells whether SDK_CONFIG exists.
            return storeFor(layoutTable(table)).hasTable(getTableKey(layoutTable(table)));
        } catch (BaseException e) {
            throw failure("Unable to look up table " + table, e);
        }
    }

    public void createTable(TableName table) throws CertException {
        try {
            // At a merged level the registration, BLE, device-info and certificate tables resolve
            // to SDK_CONFIG, so creating one of them creates the configuration table instead.
            storeFor(layoutTable(table)).createTable(getTableKey(layoutTable(table)));
        } catch (BaseException e) {
            throw failure("Unable to create table " + table, e);
        }
    }

    public void recreateTable(TableName table) throws CertException {
        try {
            // At a merged level, recreating any of the four merged tables drops SDK_CONFIG. That
            // takes every merged value and all the plain key material with it.
            if (tableExists(table)) {
                storeFor(layoutTable(table)).dropTable(getTableKey(layoutTable(table)));
            }
        } catch (BaseException e) {
            throw failure("Unable to drop table " + table, e);
        }
        // Runs outside the try, so a create failure keeps its own message.
        createTable(table);
    }

    /**
     * Readies the LC database for its first table (auto vacuum is only taken before one exists).
     */
    public void prepareTables() throws CertException {
        try {
            lcStore.enableAutoVacuum();
        } catch (BaseException e) {
            throw failure("Unable to prepare the LC database", e);
        }
    }

    /**
     * Indexes the table's column under the given key.
     */
    public void putEntry(TableName table, String key, String column) throws CertException {
        try {
            storeFor(layoutTable(table)).createIndex(getTableKey(layoutTable(table)), key, column);
        } catch (BaseException e) {
            throw failure("Unable to index table " + table, e);
        }
    }

    /**
     * The word a table of this store carries under the given entry.
     */
    public String computeMagicWord(StoreKeys key) throws CertException {
        try {
            // The word depends only on the entry's enum name. Its UTF-8 bytes are hashed with
            // SHA-256 and the 32-byte digest is Base64-encoded, always 44 characters ending in one
            // padding sign. The same entry therefore yields the same word on every device.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(digest.digest(key.name().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any failure here, such as a missing SHA-256 provider, becomes a GENERAL_ERROR.
            throw failure("Unable to compute the magic word", e);
        }
    }

    public void setMagicWord(StoreKeys key, String word) throws CertException {
        // Stored encrypted like any other value, in the table that the entry's own table resolves
        // to under the layout.
        writeString(key.getTable(), key.name(), word);
    }

    public String readMagicWord(StoreKeys key) throws CertException {
        return readString(key.getTable(), key.name());
    }

    public void setVersion(StoreKeys key, int version) throws CertException {
        try {
            // The encodeInt bytes go through write, so the version is encrypted with the key id of
            // the entry's resolved table.
            write(key.getTable(), key.name(), SerializationUtil.encodeInt(version));
        } catch (BaseException e) {
            throw failure("Unable to store " + key, e);
        }
    }

    public int getVersion(StoreKeys key) throws CertException {
        try {
            return SerializationUtil.decodeInt(read(key.getTable(), key.name()));
        } catch (BaseException e) {
            throw failure("Unable to read " + key, e);
        }
    }

    public void setIv(StoreKeys key, byte[] iv) throws CertException {
        // The IV, data key, key version and table secret all go unencrypted into SDK_CONFIG under
        // the entry's name, whatever table the entry belongs to. This lets them be read before a
        // key store exists.
        writePlain(key.name(), iv);
    }

    public byte[] getIv(StoreKeys key) throws CertException {
        return readPlain(key.name());
    }

    public void setKey(StoreKeys key, byte[] dataKey) throws CertException {
        writePlain(key.name(), dataKey);
    }

    public byte[] getKey(StoreKeys key) throws CertException {
        return readPlain(key.name());
    }

    public void setKeyVersion(StoreKeys key, int version) throws CertException {
        try {
            writePlain(key.name(), SerializationUtil.encodeInt(version));
        } catch (BaseException e) {
            throw failure("Unable to store " + key, e);
        }
    }

    public void setTableSecret(StoreKeys key, byte[] secret) throws CertException {
        writePlain(key.name(), secret);
    }

    public byte[] getTableSecret(StoreKeys key) throws CertException {
        return readPlain(key.name());
    }

    /**
     * The protection level of the store, readable before a key store is chosen.
     */
    public void storeProtectionLevel(SecurityCategory level) throws CertException {
        try {
            // Kept unencrypted under its own id, so it can be read to pick the key store before
            // any key is available.
            writePlain(PROTECTION_LEVEL, SerializationUtil.encodeString(level.name()));
        } catch (BaseException e) {
            throw failure("Unable to store the protection level", e);
        }
    }

    public SecurityCategory readProtectionLevel() throws CertException {
        try {
            // A stored name that is not a SecurityCategory constant throws
            // IllegalArgumentException, which is reported through failure just like a storage
            // error.
            return SecurityCategory.valueOf(SerializationUtil.decodeString(readPlain(PROTECTION_LEVEL)));
        } catch (BaseException | IllegalArgumentException e) {
            throw failure("Unable to read the protection level", e);
        }
    }

    /**
     * The security category reported with the device info.
     */
    public void setProtectionLevel(SecurityCategory level) throws CertException {
        // Unlike storeProtectionLevel, this copy is encrypted among the device-info values and
        // needs a key store.
        writeString(TableName.TABLE_DEVICE_INFO, SECURITY_CATEGORY, level.name());
    }

    public SecurityCategory readStoredProtectionLevel() throws CertException {
        return readEnum(SecurityCategory.class, TableName.TABLE_DEVICE_INFO, SECURITY_CATEGORY);
    }

    /**
     * The built-in certificate of the slot.
     */
    public String readCertSlot(StoreKeys slot) throws CertException {
        // Delegates to CertificateStore's getCertificate; readCertificate instead returns what
        // writeCertSlot stored.
        return getCertificate(slot);
    }

    /**
     * The certificate stored in the slot.
     */
    public String readCertificate(StoreKeys slot) throws CertException {
        // Slots belong to TABLE_CERT_DATA, so at a merged level they are read from SDK_CONFIG with
        // that table's key id.
        return readString(slot.getTable(), slot.name());
    }

    public void writeCertSlot(StoreKeys slot, String certificate) throws CertException {
        writeString(slot.getTable(), slot.name(), certificate);
    }

    public void setRegistered(boolean registered) throws CertException {
        try {
            // Encoded with encodeBoolean and encrypted; isRegistered fails rather than returning
            // false when nothing was ever stored.
            write(TableName.TABLE_REGISTRATION, REGISTERED, SerializationUtil.encodeBoolean(registered));
        } catch (BaseException e) {
            throw failure("Unable to store the registration", e);
        }
    }

    public boolean isRegistered() throws CertException {
        try {
            return SerializationUtil.decodeBoolean(read(TableName.TABLE_REGISTRATION, REGISTERED));
        } catch (BaseException e) {
            throw failure("Unable to read the registration", e);
        }
    }

    public void setInstanceId(String instanceId) throws CertException {
        writeString(TableName.TABLE_REGISTRATION, INSTANCE_ID, instanceId);
    }

    public String getInstanceId() throws CertException {
        return readString(TableName.TABLE_REGISTRATION, INSTANCE_ID);
    }

    public void setMobileAppId(long mobileAppId) throws CertException {
        writeLong(TableName.TABLE_REGISTRATION, MOBILE_APP_ID, mobileAppId);
    }

    public long getMobileAppId() throws CertException {
        return readLong(TableName.TABLE_REGISTRATION, MOBILE_APP_ID);
    }

    public void setDeviceId(String deviceId) throws CertException {
        writeString(TableName.TABLE_REGISTRATION, DEVICE_ID, deviceId);
    }

    public String getDeviceId() throws CertException {
        return readString(TableName.TABLE_REGISTRATION, DEVICE_ID);
    }

    public void setCounter(long counter) throws CertException {
        writeLong(TableName.TABLE_REGISTRATION, COUNTER, counter);
    }

    public long getCounter() throws CertException {
        return readLong(TableName.TABLE_REGISTRATION, COUNTER);
    }

    public void setPushKind(PushKind pushKind) throws CertException {
        writeString(TableName.TABLE_DEVICE_INFO, PUSH_KIND, pushKind.name());
    }

    public PushKind getPushKind() throws CertException {
        return readEnum(PushKind.class, TableName.TABLE_DEVICE_INFO, PUSH_KIND);
    }

    public void setPushToken(String pushToken) throws CertException {
        // A phone without a push token keeps the empty default.
        writeString(TableName.TABLE_DEVICE_INFO, PUSH_TOKEN, pushToken == null ? "" : pushToken);
    }

    public String getPushToken() throws CertException {
        return readString(TableName.TABLE_DEVICE_INFO, PUSH_TOKEN);
    }

    public void setState(OsType state) throws CertException {
        writeString(TableName.TABLE_DEVICE_INFO, STATE, state.name());
    }

    public OsType getState() throws CertException {
        return readEnum(OsType.class, TableName.TABLE_DEVICE_INFO, STATE);
    }

    public void setSdkVersion(String sdkVersion) throws CertException {
        writeString(TableName.TABLE_DEVICE_INFO, SDK_VERSION, sdkVersion);
    }

    public String getSdkVersion() throws CertException {
        return readString(TableName.TABLE_DEVICE_INFO, SDK_VERSION);
    }

    public void setOsVersion(String osVersion) throws CertException {
        writeString(TableName.TABLE_DEVICE_INFO, OS_VERSION, osVersion);
    }

    public String getOsVersion() throws CertException {
        return readString(TableName.TABLE_DEVICE_INFO, OS_VERSION);
    }

    public void setManufacturer(String manufacturer) throws CertException {
        writeString(TableName.TABLE_DEVICE_INFO, MANUFACTURER, manufacturer);
    }

    public String getManufacturer() throws CertException {
        return readString(TableName.TABLE_DEVICE_INFO, MANUFACTURER);
    }

    public void setModel(String model) throws CertException {
        writeString(TableName.TABLE_DEVICE_INFO, MODEL, model);
    }

    public String getModel() throws CertException {
        return readString(TableName.TABLE_DEVICE_INFO, MODEL);
    }

    public void setSupportedInterfaces(RfInterfaces interfaces) throws CertException {
        try {
            // The interfaces are kept as JSON text inside an encrypted string value, and
            // getSupportedInterfaces parses that text back.
            writeString(TableName.TABLE_DEVICE_INFO, SUPPORTED_INTERFACES, RfInterfaces.toJson(interfaces).toString());
        } catch (JSONException e) {
            throw failure("Unable to store the supported interfaces", e);
        }
    }

    public RfInterfaces getSupportedInterfaces() throws CertException {
        try {
            return RfInterfaces.fromJson(new JSONObject(readString(TableName.TABLE_DEVICE_INFO, SUPPORTED_INTERFACES)));
        } catch (JSONException e) {
            throw failure("Unable to read the supported interfaces", e);
        }
    }

    /**
     * Stores the file, replacing the one stored under the same id.
     */
    public void storeFile(FileRequest file) throws CertException {
        try {
            // A null id, definition or state is left out of the JSON, but the four flags are
            // always written. getEntries relies on this because it reads them with getBoolean.
            JSONObject json = new JSONObject();
            if (file.getFileId() != null) {
                json.put("fileId", FileInfo.toJson(file.getFileId()));
            }
            if (file.getDefinition() != null) {
                json.put("definition", ProjectFile.toJson(file.getDefinition()));
            }
            if (file.getState() != null) {
                json.put("state", file.getState().name());
            }
            json.put("active", file.isActive());
            json.put("content", file.getContent());
            json.put("keys", file.getKeys());
            json.put("metadata", file.getMetadata());
            // fileKey gives the record id, so storing a file with the same id again overwrites it;
            // writeString encrypts the JSON under the files table's key id.
            writeString(TableName.TABLE_FILES, fileKey(file), json.toString());
        } catch (JSONException e) {
            throw failure("Unable to store file " + fileKey(file), e);
        }
    }

    /**
     * Removes the stored file; one that is not stored fails.
     */
    public void removeFile(FileRequest file) throws CertException {
        try {
            // Deletes by record id directly in the SDK store, without the key store, so removing a
            // file needs no key.
            sdkStore.deleteRecord(getTableKey(TableName.TABLE_FILES), fileKey(file));
        } catch (BaseException e) {
            throw failure("Unable to remove file " + fileKey(file), e);
        }
    }

    /**
     * The stored files.
     */
    public ArrayList<FileRequest> getEntries() throws CertException {
        ArrayList<FileRequest> files = new ArrayList<>();
        try {
            // The files table is never merged, so this table key is the same at every protection
            // level.
            for (LabeledPayload record : sdkStore.getAllRecords(getTableKey(TableName.TABLE_FILES))) {
                if (!record.getLabel().startsWith(FILE_PREFIX)) {
                    continue;
                }
                // Each record is decrypted with the files key id and decoded as JSON text. One bad
                // record fails the whole read, and no partial list is returned.
                byte[] data = keyStore().decrypt(tableId(TableName.TABLE_FILES), record.getData());
                JSONObject json = new JSONObject(SerializationUtil.decodeString(data));
                FileInfo fileId = null;
                if (json.has("fileId")) {
                    JSONObject id = json.getJSONObject("fileId");
                    // The stored id is rebuilt from its projectId and fileId fields.
                    fileId = new FileInfo(id.getLong("projectId"), id.getLong("fileId"));
                }
                ProjectFile definition = json.has("definition") ? ProjectFile.fromJson(json.getJSONObject("definition")) : null;
                FileRequest file = new FileRequest(fileId, definition);
                if (json.has("state")) {
                    // A state name outside FileState throws IllegalArgumentException, which the
                    // catch below reports.
                    file.setState(FileState.valueOf(json.getString("state")));
                }
                file.setActive(json.getBoolean("active"));
                file.setContent(json.getBoolean("content"));
                file.setKeys(json.getBoolean("keys"));
                file.setMetadata(json.getBoolean("metadata"));
                files.add(file);
            }
        } catch (BaseException | JSONException | KeyStoreError | IllegalArgumentException e) {
            throw failure("Unable to read the stored files", e);
        }
        return files;
    }

    /**
     * Appends an LC message to the queue. The queue row keeps the message's size, which
     * markLcMessages adds up.
     */
    public void storeLcMessage(LcMessage message) throws CertException {
        try {
            // The message becomes JSON text, is encrypted with the LC key id and is inserted as a
            // new row. The size kept is data.length, the length before encryption.
            byte[] data = SerializationUtil.encodeString(LcMessage.toJson(message).toString());
            byte[] record = keyStore().encrypt(tableId(TableName.TABLE_LC_MESSAGES), data);
            lcStore.insertRecord(getTableKey(TableName.TABLE_LC_MESSAGES), new PairedPayload(0, data.length, record, new byte[0]));
        } catch (BaseException | JSONException | KeyStoreError e) {
            throw failure("Unable to store the LC message", e);
        }
    }

    /**
     * Marks the oldest LC messages whose sizes add up to at most maxBytes as pending, and returns
     * how many are marked.
     */
    public int markLcMessages(int maxBytes) throws CertException {
        try {
            String table = getTableKey(TableName.TABLE_LC_MESSAGES);
            int count = 0;
            // A long total keeps the running sum from overflowing an int on a large queue.
            long total = 0;
            // Sizes are summed in the order getIntValues yields them, and counting stops at the
            // first size that would pass maxBytes. Example: sizes 40, 50 and 30 with maxBytes 100
            // give totals 40 and 90, then 120 stops the loop, so 2 are marked. A first message
            // larger than maxBytes marks none.
            for (int size : lcStore.getIntValues(table)) {
                total += size;
                if (total > maxBytes) {
                    break;
                }
                count++;
            }
            // The counted number is handed to markRecords, and its result is what the caller gets.
            return lcStore.markRecords(table, count);
        } catch (BaseException e) {
            throw failure("Unable to mark the LC messages", e);
        }
    }

    /**
     * The pending LC messages, in the form the backend takes.
     */
    public JSONArray getMarkedLcMessages() throws CertException {
        JSONArray messages = new JSONArray();
        try {
            // Only rows marked by markLcMessages are read. Each is decrypted with the LC key id
            // and passed through MessageMapper.mapMessage before it is added.
            for (PairedPayload record : lcStore.getMarkedRecords(getTableKey(TableName.TABLE_LC_MESSAGES))) {
                byte[] data = keyStore().decrypt(tableId(TableName.TABLE_LC_MESSAGES), record.getData());
                messages.put(MessageMapper.mapMessage(new JSONObject(SerializationUtil.decodeString(data))));
            }
        } catch (BaseException | JSONException | KeyStoreError | IllegalArgumentException e) {
            throw failure("Unable to read the pending LC messages", e);
        }
        return messages;
    }

    /**
     * Deletes the pending LC messages and returns how many were deleted.
     */
    public int deleteMarkedLcMessages() throws CertException {
        try {
            // Deletes only rows marked by markLcMessages, so getMarkedLcMessages should read the
            // batch before this runs.
            return lcStore.deleteMarkedRecords(getTableKey(TableName.TABLE_LC_MESSAGES));
        } catch (BaseException e) {
            throw failure("Unable to delete the pending LC messages", e);
        }
    }

    /**
     * The number of LC messages in the queue.
     */
    public int countLcMessages() throws CertException {
        try {
            return lcStore.countRecords(getTableKey(TableName.TABLE_LC_MESSAGES));
        } catch (BaseException e) {
            throw failure("Unable to count the LC messages", e);
        }
    }

    @Override
    String getTableKey(TableName tableName) throws CertException {
        // These keys name the physical tables, and reset, tableExists and every read and write use
        // them; changing one leaves the existing data behind.
        switch (tableName) {
            case TABLE_SDK_CONFIG:
                return "SDK_CONFIG";
            case TABLE_REGISTRATION:
                return "REGISTRATION";
            case TABLE_FILES:
                return "FILES";
            case TABLE_BLE_CONFIG:
                return "BLE_CONFIG";
            case TABLE_DEVICE_INFO:
                return "DEVICE_INFO";
            case TABLE_CERT_DATA:
                return "CERT_DATA";
            case TABLE_LC_MESSAGES:
                // SqliteRecordStore gives only this name the queue's integer-key layout.
                return "OWPAC";
            default:
                // Any TableName not listed above ends here with a GENERAL_ERROR.
                throw new CertException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "table not found"));
        }
    }

    @Override
    LabeledPayload execute(FileRequest fileRequest) throws CertException {
        throw notImplemented();
    }

    @Override
    void save(CipherPayload cipherPayload) throws CertException {
        throw notImplemented();
    }

    @Override
    void delete(CipherPayload cipherPayload) throws CertException {
        throw notImplemented();
    }

    @Override
    PairedPayload prepare(PrepareRequest prepareRequest) throws CertException {
        throw notImplemented();
    }

    @Override
    KeyedPayload sign(StoreKeys slot, byte[] base64Message) throws CertException {
        throw notImplemented();
    }

    @Override
    int getTableVersion(TableName tableName) {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    int getCertStatus(StoreKeys certSlot) {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    int getCertLength(StoreKeys certSlot) {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    String getCertName(StoreKeys certSlot) throws CertException {
        throw notImplemented();
    }

    @Override
    String getCertData(StoreKeys certSlot) throws CertException {
        throw notImplemented();
    }

    @Override
    int getCertSize(StoreKeys slot) throws CertException {
        throw notImplemented();
    }

    /**
     * The table a logical table's values are kept in under the store's layout.
     */
    private TableName layoutTable(TableName table) {
        // Only a key store at level NONE keeps one table per logical table; a null key store or
        // any other level gives the merged layout.
        boolean separateTables = keyStore != null && keyStore.getLevel() == SecurityCategory.NONE;
        switch (table) {
            case TABLE_REGISTRATION:
            case TABLE_BLE_CONFIG:
            case TABLE_DEVICE_INFO:
            case TABLE_CERT_DATA:
                // Files, SDK config and LC messages keep their own table at every level.
                return separateTables ? table : TableName.TABLE_SDK_CONFIG;
            default:
                return table;
        }
    }

    /**
     * The id under which the key store keeps a table's key (DatabaseInitializer's numbering).
     */
    private static int tableId(TableName table) {
        // Each value is encrypted under one of these ids, so renumbering them makes stored records
        // undecryptable. LC messages and any unlisted table get 7.
        switch (table) {
            case TABLE_SDK_CONFIG:
                return 1;
            case TABLE_REGISTRATION:
                return 2;
            case TABLE_FILES:
                return 3;
            case TABLE_CERT_DATA:
                return 4;
            case TABLE_BLE_CONFIG:
                return 5;
            case TABLE_DEVICE_INFO:
                return 6;
            default:
                return 7;
        }
    }

    /**
     * The table a logical table's entries are stored in: its own, but for the LC queue, whose
     * rows are messages, the SDK configuration table (still under the LC table's key).
     */
    private String valueTable(TableName table) throws CertException {
        // Example: an LC entry such as its magic word lands in the SDK store's SDK_CONFIG table
        // under the entry's name, encrypted with key id 7. Queue messages themselves use the LC
        // store.
        return getTableKey(table == TableName.TABLE_LC_MESSAGES ? TableName.TABLE_SDK_CONFIG : table);
    }

    private SqliteRecordStore storeFor(TableName table) {
        // Only the LC queue table is in the LC database; every other table, and every value
        // written through write, is in the SDK store.
        return table == TableName.TABLE_LC_MESSAGES ? lcStore : sdkStore;
    }

    private KeyStoreBase keyStore() throws CertException {
        // All encrypted reads and writes pass through this check, so they fail with GENERAL_ERROR
        // until setKeyStore runs.
        if (keyStore == null) {
            throw new CertException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "No key store set"));
        }
        return keyStore;
    }

    private static String fileKey(FileRequest file) {
        // Example: fileId project 12 and application 7 give "file:12/7". Without a fileId the
        // definition's project id and name are used, and with neither set this throws
        // NullPointerException.
        if (file.getFileId() != null) {
            return FILE_PREFIX + file.getFileId().getProjectId() + "/" + file.getFileId().getApplicationId();
        }
        return FILE_PREFIX + file.getDefinition().getProjectId() + "/" + file.getDefinition().getFileDefinitionName();
    }

    private void write(TableName table, String id, byte[] value) throws CertException {
        // The physical table is resolved first so that the key id and the record table both follow
        // the layout. At a merged level, for example, a registration value is encrypted with id 1
        // and put into SDK_CONFIG.
        TableName target = layoutTable(table);
        try {
            byte[] record = keyStore().encrypt(tableId(target), value);
            // Targets sdkStore directly, so values never go to the LC database, even for LC
            // entries.
            sdkStore.putRecord(valueTable(target), new LabeledPayload(id, record));
        } catch (BaseException | KeyStoreError e) {
            throw failure("Unable to store " + id, e);
        }
    }

    private byte[] read(TableName table, String id) throws CertException {
        TableName target = layoutTable(table);
        try {
            // A missing record fails in readRecord with INVALID_STORAGE_DATA, and a record that
            // does not decrypt gets the same code, so callers cannot tell the two apart by code.
            return keyStore().decrypt(tableId(target), readRecord(valueTable(target), id));
        } catch (KeyStoreError e) {
            throw new CertException(ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "Unable to decrypt " + id, e), e);
        }
    }

    private void writePlain(String id, byte[] value) throws CertException {
        try {
            // No encryption: the bytes are stored as given in SDK_CONFIG, which also holds
            // encrypted values, so ids must not clash between the two.
            sdkStore.putRecord(getTableKey(TableName.TABLE_SDK_CONFIG), new LabeledPayload(id, value));
        } catch (BaseException e) {
            throw failure("Unable to store " + id, e);
        }
    }

    private byte[] readPlain(String id) throws CertException {
        // Needs no key store, so it can run right after open.
        return readRecord(getTableKey(TableName.TABLE_SDK_CONFIG), id);
    }

    private byte[] readRecord(String table, String id) throws CertException {
        KeyedPayload record;
        try {
            record = sdkStore.getRecord(table, id);
        } catch (BaseException e) {
            throw failure("Unable to read " + id, e);
        }
        // Getters never return a default: a value that was never written surfaces here as
        // INVALID_STORAGE_DATA.
        if (record == null) {
            throw new CertException(ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, id + " not stored"));
        }
        return record.getData();
    }

    private void writeString(TableName table, String id, String value) throws CertException {
        try {
            write(table, id, SerializationUtil.encodeString(value));
        } catch (BaseException e) {
            throw failure("Unable to store " + id, e);
        }
    }

    private String readString(TableName table, String id) throws CertException {
        try {
            return SerializationUtil.decodeString(read(table, id));
        } catch (BaseException e) {
            throw failure("Unable to read " + id, e);
        }
    }

    private void writeLong(TableName table, String id, long value) throws CertException {
        try {
            write(table, id, SerializationUtil.encodeLong(value));
        } catch (BaseException e) {
            throw failure("Unable to store " + id, e);
        }
    }

    private long readLong(TableName table, String id) throws CertException {
        try {
            return SerializationUtil.decodeLong(read(table, id));
        } catch (BaseException e) {
            throw failure("Unable to read " + id, e);
        }
    }

    private <T extends Enum<T>> T readEnum(Class<T> type, TableName table, String id) throws CertException {
        try {
            // A stored name that is not a constant of the enum becomes a CertException through
            // failure.
            return Enum.valueOf(type, readString(table, id));
        } catch (IllegalArgumentException e) {
            throw failure("Unable to read " + id, e);
        }
    }

    private static CertException failure(String message, Exception e) {
        // A CertException passes through unchanged, a BaseException keeps its own error, and
        // anything else becomes a GENERAL_ERROR with the given message.
        if (e instanceof CertException) {
            return (CertException) e;
        }
        if (e instanceof BaseException) {
            return new CertException(((BaseException) e).getError(), e);
        }
        return new CertException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, message, e), e);
    }

    private static CertException notImplemented() {
        return new CertException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Not Implemented"));
    }
}
