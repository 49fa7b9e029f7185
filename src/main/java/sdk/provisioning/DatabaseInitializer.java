/*
 * Opens an on-device settings and certificate database, chooses a key store for a protection
 * level, and passes stored registration, device, push, file, LC message and certificate values
 * straight through to that database. initialize() must run first. It creates the CertDatabase,
 * loads or chooses a protection level and builds the matching key store. openDatabase then runs a
 * transaction that creates missing tables, generates their keys, writes defaults and checks magic
 * words, retrying once after a reset. Each public accessor uses the database field that initialize
 * assigns, so a call made before it finds that field null.
 */
package sdk.provisioning;

import common.ErrorInfo;
import common.ModuleType;
import common.RfInterfaces;
import common.SecurityCategory;

import app.files.model.OsType;
import app.files.model.FileRequest;
import app.files.model.PushKind;
import app.files.model.LcMessage;

import keystore.KeyStoreBase;
import keystore.KeyStoreError;

import keystores.HardKeyStore;
import keystores.PlainKeyStore;
import keystores.SoftKeyStore;

import app.common.DeviceInfo;

import app.cert.CertDatabase;
import app.cert.CertException;
import app.cert.CertificateStore;
import app.cert.StoreKeys;

import sdk.core.DatabaseHandle;
import sdk.core.ErrorCode;
import sdk.core.ErrorFactory;
import sdk.core.SdkCoreException;

import android.content.Context;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DatabaseInitializer {
    private final Context context;
    /**
     * Created and opened in initialize; null until then, and replaced by a new instance on every
     * initialize call.
     */
    private CertDatabase database;
    private final DatabaseHandle deviceInfoSource;
    /**
     * Set only by initKeyStore; encryptTable and createTableKeys branch on its isPlain and
     * isWrapped flags.
     */
    private KeyStoreBase keyStore;
    /**
     * In-memory level; stays NONE until initialize assigns the level it settled on, and is the
     * value storeProtectionLevel writes as an SDK config default.
     */
    private SecurityCategory protectionLevel;

    public DatabaseInitializer(Context context, DatabaseHandle deviceInfoSource) {
        this.context = context;
        this.deviceInfoSource = deviceInfoSource;
        this.protectionLevel = SecurityCategory.NONE;
    }

    /**
     * Used by initialize after a key store failure and by openDatabase between its two attempts.
     */
    private void resetDatabase() {
        this.database.reset();
    }

    /**
     * Writes a table's magic word (computed for that table's key), its data version and any
     * table-specific initial values. setupTablesWithoutProtection calls it for REGISTRATION, FILES
     * and LC_MESSAGES, after their keys exist and are registered. Device info starts at version 2
     * while every other table starts at 1.
     */
    private void setDefaultValues(CertificateStore.TableName tableName) throws TransportException {
        ErrorInfo info;
        try {
            switch (tableName) {
                case TABLE_SDK_CONFIG:
                    this.database.setMagicWord(StoreKeys.kSdkConfigDataMagicWord, this.database.computeMagicWord(StoreKeys.kSdkConfigDataMagicWord));
                    this.database.setVersion(StoreKeys.kSdkConfigDataVersion, 1);
                    this.database.storeProtectionLevel(this.protectionLevel);
                    break;
                case TABLE_FILES:
                    this.database.setMagicWord(StoreKeys.kFileDataMagicWord, this.database.computeMagicWord(StoreKeys.kFileDataMagicWord));
                    this.database.setVersion(StoreKeys.kFileDataVersion, 1);
                    break;
                case TABLE_LC_MESSAGES:
                    this.database.setMagicWord(StoreKeys.kLcMessageDataMagicWord, this.database.computeMagicWord(StoreKeys.kLcMessageDataMagicWord));
                    this.database.setVersion(StoreKeys.kLcMessageDataVersion, 1);
                    break;
                case TABLE_REGISTRATION:
                    this.database.setMagicWord(StoreKeys.kRegistrationDataMagicWord, this.database.computeMagicWord(StoreKeys.kRegistrationDataMagicWord));
                    this.database.setVersion(StoreKeys.kRegistrationDataVersion, 1);
                    // Initial registration state: not registered, fixed sentinel strings for
                    // instance and device id, -1 as app id and a counter of 0.
                    setRegistered(false);
                    setInstanceId("NOT SET");
                    setMobileAppId(-1L);
                    setDeviceId("AAAAAAAAAAA=");
                    setCounter(0L);
                    break;
                case TABLE_BLE_CONFIG:
                    this.database.setMagicWord(StoreKeys.kBleConfigDataMagicWord, this.database.computeMagicWord(StoreKeys.kBleConfigDataMagicWord));
                    this.database.setVersion(StoreKeys.kBleConfigDataVersion, 1);
                    break;
                case TABLE_DEVICE_INFO:
                    this.database.setMagicWord(StoreKeys.kDeviceInfoDataMagicWord, this.database.computeMagicWord(StoreKeys.kDeviceInfoDataMagicWord));
                    this.database.setVersion(StoreKeys.kDeviceInfoDataVersion, 2);
                    setPushKind(DefaultSettings.defaultPushKind);
                    setPushToken("");
                    setState(DefaultSettings.defaultMode);
                    DeviceInfo deviceInfo;
                    try {
                        // A device info failure is wrapped here, but the catch at the end of this
                        // method replaces it with the generic message.
                        deviceInfo = this.deviceInfoSource.getDeviceInfo();
                    } catch (SdkCoreException exception) {
                        info = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error fetching device infos", exception);
                        throw new TransportException(info);
                    }
                    // Each device property is copied into the table as a separate setter call; a
                    // failure part way leaves the earlier values written, unless the surrounding
                    // transaction is rolled back.
                    setSdkVersion(deviceInfo.getSdkVersion());
                    setOsVersion(deviceInfo.getOsVersion());
                    setManufacturer(deviceInfo.getManufacturer());
                    setModel(deviceInfo.getModel());
                    setSupportedInterfaces(deviceInfo.getSupportedInterfaces());
                    break;
                case TABLE_CERT_DATA:
                    this.database.setMagicWord(StoreKeys.kCertDataMagicWord, this.database.computeMagicWord(StoreKeys.kCertDataMagicWord));
                    this.database.setVersion(StoreKeys.kCertDataVersion, 1);
                    // Each of the six certificate slots is rewritten with the value readCertSlot
                    // returns for it.
                    this.database.writeCertSlot(StoreKeys.kCertSlot1, this.database.readCertSlot(StoreKeys.kCertSlot1));
                    this.database.writeCertSlot(StoreKeys.kCertSlot2, this.database.readCertSlot(StoreKeys.kCertSlot2));
                    this.database.writeCertSlot(StoreKeys.kCertSlot3, this.database.readCertSlot(StoreKeys.kCertSlot3));
                    this.database.writeCertSlot(StoreKeys.kCertSlot4, this.database.readCertSlot(StoreKeys.kCertSlot4));
                    this.database.writeCertSlot(StoreKeys.kCertSlot5, this.database.readCertSlot(StoreKeys.kCertSlot5));
                    this.database.writeCertSlot(StoreKeys.kCertSlot6, this.database.readCertSlot(StoreKeys.kCertSlot6));
                    break;
                // A table without a default branch throws here; the catch below turns this into
                // the same generic error.
                default:
                    info = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
                    throw new TransportException(info);
            }
        } catch (Exception exception2) {
            info = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to set default values");
            throw new TransportException(info);
        }
    }

    /**
     * The database receives the key store only after creation and init succeed. Only KeyStoreError
     * is translated into a TransportException; on that path the keyStore field keeps its previous
     * value.
     */
    private void initKeyStore(SecurityCategory level) throws TransportException {
        KeyStoreBase ks;
        try {
            ks = createKeyStore(level);
            this.keyStore = ks;
        } catch (KeyStoreError e2) {
            ErrorInfo info2 = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to init keystore");
            throw new TransportException(info2);
        }
        this.database.setKeyStore(ks);
    }

    /**
     * A PlainKeyStore is built only to read its level; it is never initialized or kept.
     */
    private SecurityCategory defaultProtectionLevel() {
        PlainKeyStore defaultKeyStore = new PlainKeyStore();
        SecurityCategory defaultLevel = defaultKeyStore.getLevel();
        return defaultLevel;
    }

    /**
     * Handles the tables used under a real protection level: SDK config, files and LC messages. A
     * missing table is created, gets fresh keys and defaults; an existing one only has its stored
     * keys handed to the key store. Returns false when a magic word does not match, and the caller
     * then rolls back the transaction.
     */
    private boolean ensureTablesInitialized() throws TransportException {
        boolean mustSetDefaultValues;
        CertificateStore.TableName tableName = CertificateStore.TableName.TABLE_SDK_CONFIG;
        if (!this.database.tableExists(tableName)) {
            // recreateTable is used for a missing table, so a new table always starts empty before
            // its keys and defaults are written.
            this.database.recreateTable(tableName);
            mustSetDefaultValues = true;
        } else {
            mustSetDefaultValues = false;
        }
        if (mustSetDefaultValues) {
            createTableKeys(tableName);
            applyTableDefaults(tableName);
        } else {
            // An existing table keeps its stored IV and key; encryptTable only registers them with
            // the key store.
            encryptTable(tableName);
        }
        CertificateStore.TableName tableName2 = CertificateStore.TableName.TABLE_FILES;
        if (!this.database.tableExists(tableName2)) {
            this.database.recreateTable(tableName2);
            mustSetDefaultValues = true;
        } else {
            mustSetDefaultValues = false;
        }
        if (mustSetDefaultValues) {
            createTableKeys(tableName2);
            applyTableDefaults(tableName2);
        } else {
            encryptTable(tableName2);
        }
        CertificateStore.TableName tableName3 = CertificateStore.TableName.TABLE_LC_MESSAGES;
        if (!this.database.tableExists(tableName3)) {
            // The LC message table is set up through prepareTables and createTable rather than
            // recreateTable.
            this.database.prepareTables();
            this.database.createTable(tableName3);
            mustSetDefaultValues = true;
        } else {
            mustSetDefaultValues = false;
        }
        if (mustSetDefaultValues) {
            try {
                // A fixed row is inserted into the new LC message table; any failure here is
                // ignored and setup continues.
                this.database.putEntry(tableName3, "index0", "val2");
            } catch (Exception e) {
            }
            createTableKeys(CertificateStore.TableName.TABLE_LC_MESSAGES);
            applyTableDefaults(CertificateStore.TableName.TABLE_LC_MESSAGES);
        } else {
            encryptTable(tableName3);
        }
        // Tables created above pass this check because their magic words were just written from
        // computeMagicWord; existing tables must still hold matching values.
        if (!checkMagicWords()) {
            return false;
        }
        return true;
    }

    /**
     * Used for protection level NONE and covers all seven tables. Registration, files and LC
     * messages are created when missing. SDK config, BLE config, device info and cert data are
     * only handed to the key store, so their keys must already be stored. Returns false on any
     * magic word mismatch; exceptions propagate to tryInitDatabase, which rolls back.
     */
    private boolean setupTablesWithoutProtection() throws TransportException {
        boolean mustSetDefaultValues;
        boolean mustSetDefaultValues2;
        // SDK config keys are also registered by initialize for NONE before openDatabase runs;
        // this repeats that step inside the transaction.
        encryptTable(CertificateStore.TableName.TABLE_SDK_CONFIG);
        CertificateStore.TableName tableName = CertificateStore.TableName.TABLE_REGISTRATION;
        if (!this.database.tableExists(tableName)) {
            this.database.recreateTable(tableName);
            mustSetDefaultValues2 = true;
        } else {
            mustSetDefaultValues2 = false;
        }
        if (mustSetDefaultValues2) {
            // For a new table, keys are generated and stored, then handed to the key store, then
            // defaults are written, in that order.
            createTableKeys(tableName);
            encryptTable(tableName);
            setDefaultValues(tableName);
        } else {
            encryptTable(tableName);
        }
        CertificateStore.TableName tableName2 = CertificateStore.TableName.TABLE_FILES;
        if (!this.database.tableExists(tableName2)) {
            this.database.recreateTable(tableName2);
            mustSetDefaultValues = true;
        } else {
            mustSetDefaultValues = false;
        }
        if (mustSetDefaultValues) {
            createTableKeys(tableName2);
            encryptTable(tableName2);
            setDefaultValues(tableName2);
        } else {
            encryptTable(tableName2);
        }
        // These three tables are never created here; encryptTable throws a TransportException if
        // their IV or key cannot be read.
        encryptTable(CertificateStore.TableName.TABLE_BLE_CONFIG);
        encryptTable(CertificateStore.TableName.TABLE_DEVICE_INFO);
        encryptTable(CertificateStore.TableName.TABLE_CERT_DATA);
        CertificateStore.TableName tableName3 = CertificateStore.TableName.TABLE_LC_MESSAGES;
        if (!this.database.tableExists(tableName3)) {
            this.database.prepareTables();
            this.database.createTable(tableName3);
            // The flag from the registration step is reused for the LC message table.
            mustSetDefaultValues2 = true;
        } else {
            mustSetDefaultValues2 = false;
        }
        if (mustSetDefaultValues2) {
            createTableKeys(tableName3);
            encryptTable(tableName3);
            try {
                // The same fixed row as in ensureTablesInitialized, inserted after the keys are
                // registered; failures are ignored.
                this.database.putEntry(tableName3, "index0", "val2");
            } catch (Exception e) {
            }
            setDefaultValues(CertificateStore.TableName.TABLE_LC_MESSAGES);
        } else {
            encryptTable(tableName3);
        }
        // All seven magic words must match, unlike the three checked on the protected path.
        if (!checkAllMagicWords()) {
            return false;
        }
        // A version that cannot be read is treated as absent and set to 1.
        try {
            this.database.getVersion(StoreKeys.kCertDataVersion);
        } catch (Exception e2) {
            this.database.setVersion(StoreKeys.kCertDataVersion, 1);
        }
        try {
            this.database.getVersion(StoreKeys.kDeviceInfoDataVersion);
        } catch (Exception e3) {
            this.database.setVersion(StoreKeys.kDeviceInfoDataVersion, 1);
        }
        // Migrates device info from version 1 to 2 by setting the state to UNKNOWN. A device info
        // table found with no version is set to 1 just above and then lands here, ending at
        // version 2 with state UNKNOWN.
        if (this.database.getVersion(StoreKeys.kDeviceInfoDataVersion) == 1) {
            setState(OsType.UNKNOWN);
            this.database.setVersion(StoreKeys.kDeviceInfoDataVersion, 2);
        }
        return true;
    }

    /**
     * Maps NONE to PlainKeyStore, NO_PROTECTION and SW_PROTECTION to SoftKeyStore, and
     * OS_PROTECTION and HW_PROTECTION to HardKeyStore. Any other level, such as UNKNOWN, throws
     * KeyStoreError, which initKeyStore turns into a TransportException.
     */
    private KeyStoreBase createKeyStore(SecurityCategory level) throws KeyStoreError {
        KeyStoreBase keyStore;
        switch (level) {
            case NONE:
                keyStore = new PlainKeyStore();
                break;
            case NO_PROTECTION:
            case SW_PROTECTION:
                keyStore = new SoftKeyStore();
                break;
            case OS_PROTECTION:
            case HW_PROTECTION:
                keyStore = new HardKeyStore();
                break;
            default:
                throw new KeyStoreError("Unable to init keystore");
        }
        // Every key store is initialized with the requested level and the CORE module type before
        // it is returned.
        keyStore.init(level, ModuleType.CORE);
        return keyStore;
    }

    /**
     * For each of the six slots, compares the value from readCertificate with the one from
     * readCertSlot and writes the slot only when they differ. A slot whose readCertificate fails
     * counts as an empty string, so any non-empty slot value is then written back. Each read and
     * write is isolated, and every failure is ignored, so one broken slot does not stop the
     * others.
     */
    private void syncCertSlots() {
        String c0 = "";
        try {
            c0 = this.database.readCertificate(StoreKeys.kCertSlot1);
        } catch (Exception e) {
        }
        String c1 = "";
        try {
            c1 = this.database.readCertificate(StoreKeys.kCertSlot2);
        } catch (Exception e2) {
        }
        String c2 = "";
        try {
            c2 = this.database.readCertificate(StoreKeys.kCertSlot3);
        } catch (Exception e3) {
        }
        String c3 = "";
        try {
            c3 = this.database.readCertificate(StoreKeys.kCertSlot4);
        } catch (Exception e4) {
        }
        String c4 = "";
        try {
            c4 = this.database.readCertificate(StoreKeys.kCertSlot5);
        } catch (Exception e5) {
        }
        String c5 = "";
        try {
            c5 = this.database.readCertificate(StoreKeys.kCertSlot6);
        } catch (Exception e6) {
        }
        // Runs only after all six readCertificate results are collected, so writes made here do
        // not affect what was read for a later slot.
        try {
            String d0 = this.database.readCertSlot(StoreKeys.kCertSlot1);
            if (!c0.equals(d0)) {
                this.database.writeCertSlot(StoreKeys.kCertSlot1, d0);
            }
        } catch (Exception e7) {
        }
        try {
            String d1 = this.database.readCertSlot(StoreKeys.kCertSlot2);
            if (!c1.equals(d1)) {
                this.database.writeCertSlot(StoreKeys.kCertSlot2, d1);
            }
        } catch (Exception e8) {
        }
        try {
            String d2 = this.database.readCertSlot(StoreKeys.kCertSlot3);
            if (!c2.equals(d2)) {
                this.database.writeCertSlot(StoreKeys.kCertSlot3, d2);
            }
        } catch (Exception e9) {
        }
        try {
            String d3 = this.database.readCertSlot(StoreKeys.kCertSlot4);
            if (!c3.equals(d3)) {
                this.database.writeCertSlot(StoreKeys.kCertSlot4, d3);
            }
        } catch (Exception e10) {
        }
        try {
            String d4 = this.database.readCertSlot(StoreKeys.kCertSlot5);
            if (!c4.equals(d4)) {
                this.database.writeCertSlot(StoreKeys.kCertSlot5, d4);
            }
        } catch (Exception e11) {
        }
        try {
            String d5 = this.database.readCertSlot(StoreKeys.kCertSlot6);
            if (!c5.equals(d5)) {
                this.database.writeCertSlot(StoreKeys.kCertSlot6, d5);
            }
        } catch (Exception e12) {
        }
    }

    /**
     * Looks up a table's IV, data key and table secret entries and its numeric id, then hands the
     * stored material to the key store. The ids must match the ones createTableKeys uses for the
     * same table, or the key store would file the key under another table. Any failure becomes a
     * TransportException that keeps the cause.
     */
    private void encryptTable(CertificateStore.TableName tableName) throws TransportException {
        ErrorInfo info;
        try {
            StoreKeys ivKey;
            StoreKeys dataKey;
            StoreKeys tableSecretKey;
            int tableId;
            switch (tableName) {
                case TABLE_SDK_CONFIG:
                    ivKey = StoreKeys.kSdkConfigDataIv;
                    dataKey = StoreKeys.kSdkConfigDataKey;
                    tableSecretKey = StoreKeys.kSdkConfigDataTableSecret;
                    tableId = 1;
                    break;
                case TABLE_FILES:
                    ivKey = StoreKeys.kFileDataIv;
                    dataKey = StoreKeys.kFileDataKey;
                    tableSecretKey = StoreKeys.kFileDataTableSecret;
                    tableId = 3;
                    break;
                case TABLE_LC_MESSAGES:
                    ivKey = StoreKeys.kLcMessageDataIv;
                    dataKey = StoreKeys.kLcMessageDataKey;
                    tableSecretKey = StoreKeys.kLcMessageDataTableSecret;
                    tableId = 7;
                    break;
                case TABLE_REGISTRATION:
                    ivKey = StoreKeys.kRegistrationDataIv;
                    dataKey = StoreKeys.kRegistrationDataKey;
                    tableSecretKey = StoreKeys.kRegistrationDataTableSecret;
                    tableId = 2;
                    break;
                case TABLE_BLE_CONFIG:
                    ivKey = StoreKeys.kBleConfigDataIv;
                    dataKey = StoreKeys.kBleConfigDataKey;
                    tableSecretKey = StoreKeys.kBleConfigDataTableSecret;
                    tableId = 5;
                    break;
                case TABLE_DEVICE_INFO:
                    ivKey = StoreKeys.kDeviceInfoDataIv;
                    dataKey = StoreKeys.kDeviceInfoDataKey;
                    tableSecretKey = StoreKeys.kDeviceInfoDataTableSecret;
                    tableId = 6;
                    break;
                case TABLE_CERT_DATA:
                    ivKey = StoreKeys.kCertDataIv;
                    dataKey = StoreKeys.kCertDataKey;
                    tableSecretKey = StoreKeys.kCertDataTableSecret;
                    tableId = 4;
                    break;
                default:
                    info = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
                    throw new TransportException(info);
            }
            // The IV must already be in the database; a missing entry throws and is wrapped below.
            byte[] iv = this.database.getIv(ivKey);
            byte[] tableSecret;
            // A plain key store uses an empty secret; createTableKeys never writes a table secret
            // for plain stores, so none is read here.
            if (this.keyStore.isPlain()) {
                tableSecret = new byte[0];
            } else {
                tableSecret = this.database.getTableSecret(tableSecretKey);
            }
            // A non-wrapped store receives the raw data key from the database. A wrapped store
            // gets only the secret and IV, matching createTableKeys, which stores no raw key in
            // that case.
            if (!this.keyStore.isWrapped()) {
                byte[] key = this.database.getKey(dataKey);
                this.keyStore.storeTableKey(tableId, tableSecret, iv, key);
            } else {
                this.keyStore.storeTableKeyDirect(tableId, tableSecret, iv);
            }
        } catch (Exception e) {
            info = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new TransportException(info, e);
        }
    }

    /**
     * Generates and stores new key material for one table: always a fresh IV, then, for a
     * non-wrapped store, a raw key with key version 1, plus a wrapped table secret unless the
     * store is plain. For a wrapped store, a secret derived from table id and IV is stored
     * instead. Only SDK config, files, LC messages and registration have a branch; any other table
     * throws.
     */
    private void createTableKeys(CertificateStore.TableName tableName) throws TransportException {
        ErrorInfo info;
        try {
            int tableId;
            StoreKeys ivKey;
            StoreKeys keyVersion;
            StoreKeys tableSecretKey;
            StoreKeys dataKey;
            switch (tableName) {
                case TABLE_SDK_CONFIG:
                    ivKey = StoreKeys.kSdkConfigDataIv;
                    dataKey = StoreKeys.kSdkConfigDataKey;
                    keyVersion = StoreKeys.kSdkConfigDataKeyVersion;
                    tableSecretKey = StoreKeys.kSdkConfigDataTableSecret;
                    tableId = 1;
                    break;
                case TABLE_FILES:
                    tableId = 3;
                    ivKey = StoreKeys.kFileDataIv;
                    dataKey = StoreKeys.kFileDataKey;
                    keyVersion = StoreKeys.kFileDataKeyVersion;
                    tableSecretKey = StoreKeys.kFileDataTableSecret;
                    break;
                case TABLE_LC_MESSAGES:
                    ivKey = StoreKeys.kLcMessageDataIv;
                    dataKey = StoreKeys.kLcMessageDataKey;
                    keyVersion = StoreKeys.kLcMessageDataKeyVersion;
                    tableSecretKey = StoreKeys.kLcMessageDataTableSecret;
                    tableId = 7;
                    break;
                case TABLE_REGISTRATION:
                    tableId = 2;
                    ivKey = StoreKeys.kRegistrationDataIv;
                    dataKey = StoreKeys.kRegistrationDataKey;
                    keyVersion = StoreKeys.kRegistrationDataKeyVersion;
                    tableSecretKey = StoreKeys.kRegistrationDataTableSecret;
                    break;
                default:
                    info = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
                    throw new TransportException(info);
            }
            // The IV is stored before the key so that both branches below can use it.
            byte[] iv = this.keyStore.generateIv();
            this.database.setIv(ivKey, iv);
            if (!this.keyStore.isWrapped()) {
                byte[] key = this.keyStore.generateKey();
                this.database.setKey(dataKey, key);
                this.database.setKeyVersion(keyVersion, 1);
                if (!this.keyStore.isPlain()) {
                    // The secret is wrapped with the table id, IV and raw key; encryptTable reads
                    // it back for a non-plain store.
                    byte[] tableSecret = this.keyStore.wrapTableSecret(tableId, iv, key);
                    this.database.setTableSecret(tableSecretKey, tableSecret);
                }
            } else {
                byte[] tableSecret2 = this.keyStore.deriveTableSecret(tableId, iv);
                this.database.setTableSecret(tableSecretKey, tableSecret2);
            }
        } catch (Exception e) {
            info = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new TransportException(info, e);
        }
    }

    /**
     * Checks the three tables of the protected path and stops at the first stored magic word that
     * differs from the computed one.
     */
    private boolean checkMagicWords() throws CertException {
        if (!this.database.readMagicWord(StoreKeys.kSdkConfigDataMagicWord).equals(this.database.computeMagicWord(StoreKeys.kSdkConfigDataMagicWord))) {
            return false;
        }
        if (!this.database.readMagicWord(StoreKeys.kFileDataMagicWord).equals(this.database.computeMagicWord(StoreKeys.kFileDataMagicWord))) {
            return false;
        }
        if (!this.database.readMagicWord(StoreKeys.kLcMessageDataMagicWord).equals(this.database.computeMagicWord(StoreKeys.kLcMessageDataMagicWord))) {
            return false;
        }
        return true;
    }

    /**
     * Runs the setup as one transaction: begin, the table setup for the level, fallback writes,
     * then commit. A false result from the table setup or any exception rolls back and returns
     * false, so a failed attempt leaves no partial tables.
     */
    private boolean tryInitDatabase(SecurityCategory level) {
        try {
            this.database.begin();
            // NONE takes the seven-table path; every other level takes the three-table path.
            if (level == SecurityCategory.NONE) {
                if (!setupTablesWithoutProtection()) {
                    this.database.rollback();
                    return false;
                }
            } else if (!ensureTablesInitialized()) {
                this.database.rollback();
                return false;
            }
            try {
                // A stored protection level that cannot be read is replaced by UNKNOWN inside the
                // same transaction.
                this.database.readStoredProtectionLevel();
            } catch (Exception e) {
                this.database.setProtectionLevel(SecurityCategory.UNKNOWN);
            }
            try {
                // A counter that cannot be read starts at 1. Defaults written in this run set it
                // to 0 first, so this applies only when reading still fails.
                this.database.getCounter();
            } catch (Exception e2) {
                this.database.setCounter(1L);
            }
            this.database.commit();
            return true;
        } catch (Exception e3) {
            // If the rollback itself fails, that error is swallowed too, and the result is false
            // in both cases.
            try {
                this.database.rollback();
                return false;
            } catch (Exception e4) {
                return false;
            }
        }
    }

    /**
     * Default writer for the protected path. Because only three tables are created there, the SDK
     * config branch also writes the registration, push, state, device and certificate slot values
     * that setDefaultValues spreads over separate tables. Errors are reported the same way as in
     * setDefaultValues.
     */
    private void applyTableDefaults(CertificateStore.TableName tableName) throws TransportException {
        ErrorInfo info;
        try {
            switch (tableName) {
                case TABLE_SDK_CONFIG:
                    this.database.setMagicWord(StoreKeys.kSdkConfigDataMagicWord, this.database.computeMagicWord(StoreKeys.kSdkConfigDataMagicWord));
                    this.database.setVersion(StoreKeys.kSdkConfigDataVersion, 1);
                    // Stores the level that initialize assigned to the field just before
                    // openDatabase.
                    this.database.storeProtectionLevel(this.protectionLevel);
                    setRegistered(false);
                    setInstanceId("NOT SET");
                    setMobileAppId(-1L);
                    setDeviceId("AAAAAAAAAAA=");
                    setCounter(0L);
                    setPushKind(DefaultSettings.defaultPushKind);
                    setPushToken("");
                    setState(DefaultSettings.defaultMode);
                    DeviceInfo deviceInfo;
                    try {
                        deviceInfo = this.deviceInfoSource.getDeviceInfo();
                    } catch (SdkCoreException exception) {
                        info = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error fetching device infos", exception);
                        throw new TransportException(info);
                    }
                    setSdkVersion(deviceInfo.getSdkVersion());
                    setOsVersion(deviceInfo.getOsVersion());
                    setManufacturer(deviceInfo.getManufacturer());
                    setModel(deviceInfo.getModel());
                    setSupportedInterfaces(deviceInfo.getSupportedInterfaces());
                    this.database.writeCertSlot(StoreKeys.kCertSlot1, this.database.readCertSlot(StoreKeys.kCertSlot1));
                    this.database.writeCertSlot(StoreKeys.kCertSlot2, this.database.readCertSlot(StoreKeys.kCertSlot2));
                    this.database.writeCertSlot(StoreKeys.kCertSlot3, this.database.readCertSlot(StoreKeys.kCertSlot3));
                    this.database.writeCertSlot(StoreKeys.kCertSlot4, this.database.readCertSlot(StoreKeys.kCertSlot4));
                    this.database.writeCertSlot(StoreKeys.kCertSlot5, this.database.readCertSlot(StoreKeys.kCertSlot5));
                    this.database.writeCertSlot(StoreKeys.kCertSlot6, this.database.readCertSlot(StoreKeys.kCertSlot6));
                    break;
                case TABLE_FILES:
                    this.database.setMagicWord(StoreKeys.kFileDataMagicWord, this.database.computeMagicWord(StoreKeys.kFileDataMagicWord));
                    this.database.setVersion(StoreKeys.kFileDataVersion, 1);
                    break;
                case TABLE_LC_MESSAGES:
                    this.database.setMagicWord(StoreKeys.kLcMessageDataMagicWord, this.database.computeMagicWord(StoreKeys.kLcMessageDataMagicWord));
                    this.database.setVersion(StoreKeys.kLcMessageDataVersion, 1);
                    break;
                default:
                    info = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
                    throw new TransportException(info);
            }
        } catch (Exception exception2) {
            info = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to set default values");
            throw new TransportException(info);
        }
    }

    /**
     * Checks all seven tables of the NONE path, stopping at the first mismatch.
     */
    private boolean checkAllMagicWords() throws CertException {
        if (!this.database.readMagicWord(StoreKeys.kSdkConfigDataMagicWord).equals(this.database.computeMagicWord(StoreKeys.kSdkConfigDataMagicWord))) {
            return false;
        }
        if (!this.database.readMagicWord(StoreKeys.kRegistrationDataMagicWord).equals(this.database.computeMagicWord(StoreKeys.kRegistrationDataMagicWord))) {
            return false;
        }
        if (!this.database.readMagicWord(StoreKeys.kFileDataMagicWord).equals(this.database.computeMagicWord(StoreKeys.kFileDataMagicWord))) {
            return false;
        }
        if (!this.database.readMagicWord(StoreKeys.kBleConfigDataMagicWord).equals(this.database.computeMagicWord(StoreKeys.kBleConfigDataMagicWord))) {
            return false;
        }
        if (!this.database.readMagicWord(StoreKeys.kDeviceInfoDataMagicWord).equals(this.database.computeMagicWord(StoreKeys.kDeviceInfoDataMagicWord))) {
            return false;
        }
        if (!this.database.readMagicWord(StoreKeys.kCertDataMagicWord).equals(this.database.computeMagicWord(StoreKeys.kCertDataMagicWord))) {
            return false;
        }
        if (!this.database.readMagicWord(StoreKeys.kLcMessageDataMagicWord).equals(this.database.computeMagicWord(StoreKeys.kLcMessageDataMagicWord))) {
            return false;
        }
        return true;
    }

    public void setManufacturer(String manufacturer) throws CertException {
        this.database.setManufacturer(manufacturer);
    }

    /**
     * Calls the database's clear method directly, outside any transaction started here, and leaves
     * the key store and the in-memory level untouched.
     */
    public void clearAll() {
        this.database.clear();
    }

    /**
     * Writes only to the database; the in-memory level returned by getProtectionLevel is not
     * changed.
     */
    public void setProtectionLevel(SecurityCategory level) throws CertException {
        this.database.setProtectionLevel(level);
    }

    public void setSdkVersion(String sdkVersion) throws CertException {
        this.database.setSdkVersion(sdkVersion);
    }

    public JSONArray getMarkedLcMessages() throws CertException {
        return this.database.getMarkedLcMessages();
    }

    public void setPushToken(String pushToken) throws CertException {
        this.database.setPushToken(pushToken);
    }

    public ArrayList getEntries() throws CertException {
        return this.database.getEntries();
    }

    public void setModel(String model) throws CertException {
        this.database.setModel(model);
    }

    /**
     * Reads the six slots in order and parses each one with ErrorFactory.parseCertificate,
     * returning a six-element array in slot order. A failed read throws CertException and no
     * partial array is returned.
     */
    public Certificate[] getCertificates() throws CertException {
        List<Certificate> certificates = new ArrayList<>();
        String pem = this.database.readCertificate(StoreKeys.kCertSlot1);
        certificates.add(ErrorFactory.parseCertificate(pem));
        String pem2 = this.database.readCertificate(StoreKeys.kCertSlot2);
        certificates.add(ErrorFactory.parseCertificate(pem2));
        String pem3 = this.database.readCertificate(StoreKeys.kCertSlot3);
        certificates.add(ErrorFactory.parseCertificate(pem3));
        String pem4 = this.database.readCertificate(StoreKeys.kCertSlot4);
        certificates.add(ErrorFactory.parseCertificate(pem4));
        String pem5 = this.database.readCertificate(StoreKeys.kCertSlot5);
        certificates.add(ErrorFactory.parseCertificate(pem5));
        String pem6 = this.database.readCertificate(StoreKeys.kCertSlot6);
        certificates.add(ErrorFactory.parseCertificate(pem6));
        Certificate[] array = certificates.toArray(new Certificate[0]);
        return array;
    }

    /**
     * The level chosen by initialize, held in memory; NONE before initialize has finished.
     */
    public SecurityCategory getProtectionLevel() {
        return this.protectionLevel;
    }

    /**
     * Reads through readProtectionLevel; initialize uses this and, when it throws, falls back to a
     * chosen level.
     */
    public SecurityCategory loadProtectionLevel() throws CertException {
        return this.database.readProtectionLevel();
    }

    public int countLcMessages() throws CertException {
        return this.database.countLcMessages();
    }

    /**
     * The device id the backend gave at registration.
     */
    public String getDeviceId() throws CertException {
        return this.database.getDeviceId();
    }

    public boolean isRegistered() throws CertException {
        return this.database.isRegistered();
    }

    public long getCounter() throws CertException {
        return this.database.getCounter();
    }

    public long getMobileAppId() throws CertException {
        return this.database.getMobileAppId();
    }

    /**
     * The mobile app instance id, which SdkManager restores as its device id.
     */
    public String getInstanceId() throws CertException {
        return this.database.getInstanceId();
    }

    public OsType getState() throws CertException {
        return this.database.getState();
    }

    public String getModel() throws CertException {
        return this.database.getModel();
    }

    public String getOsVersion() throws CertException {
        return this.database.getOsVersion();
    }

    public String getManufacturer() throws CertException {
        return this.database.getManufacturer();
    }

    public String getPushToken() throws CertException {
        return this.database.getPushToken();
    }

    public PushKind getPushKind() throws CertException {
        return this.database.getPushKind();
    }

    /**
     * Each call creates and opens a new CertDatabase and then runs the full key store and table
     * setup. Failures from the retried key store step or from openDatabase propagate as
     * TransportException.
     */
    public void initialize() throws TransportException {
        CertDatabase certDatabase = new CertDatabase(this.context);
        this.database = certDatabase;
        certDatabase.open();
        // The first run flag is recorded in the database before anything reads from it.
        boolean firstrun = this.database.isNewDatabase();
        this.database.setFirstRun(firstrun);
        SecurityCategory level = SecurityCategory.NONE;
        // true when the protection level has to be written back to the database
        boolean protectionLevelInitialized = true;
        // A level that loads is kept and not rewritten. If loading fails, a new database starts at
        // the plain key store's default level and an existing one, stored before levels were, at
        // NONE.
        try {
            level = loadProtectionLevel();
            protectionLevelInitialized = false;
        } catch (Exception e) {
            if (firstrun) {
                level = defaultProtectionLevel();
            } else {
                level = SecurityCategory.NONE;
            }
        }
        try {
            // On failure, the database and the stored device infos are reset, then exactly one
            // retry is made with a fallback level. If that also fails, the exception leaves
            // initialize.
            initKeyStore(level);
        } catch (Exception e2) {
            resetDatabase();
            this.deviceInfoSource.resetDeviceInfos();
            // After a reset, a first run retries with NONE and an existing database retries with
            // the plain key store's default level; either way the level is written back later.
            if (firstrun) {
                level = SecurityCategory.NONE;
            } else {
                level = defaultProtectionLevel();
            }
            initKeyStore(level);
            protectionLevelInitialized = true;
        }
        // For NONE, SDK config and registration keys are handed to the key store before the
        // transaction starts; setupTablesWithoutProtection registers them again inside it.
        if (level == SecurityCategory.NONE) {
            encryptTable(CertificateStore.TableName.TABLE_SDK_CONFIG);
            encryptTable(CertificateStore.TableName.TABLE_REGISTRATION);
        }
        // Must be assigned before openDatabase, because the SDK config defaults store this field.
        this.protectionLevel = level;
        openDatabase(level);
        // Written after openDatabase has committed, as a separate write outside that transaction.
        if (protectionLevelInitialized) {
            this.database.storeProtectionLevel(level);
        }
        // Runs last so that it works on tables that openDatabase has already set up.
        syncCertSlots();
    }

    public int deleteMarkedLcMessages() throws CertException {
        return this.database.deleteMarkedLcMessages();
    }

    public String getSdkVersion() throws CertException {
        return this.database.getSdkVersion();
    }

    public RfInterfaces getSupportedInterfaces() throws CertException {
        return this.database.getSupportedInterfaces();
    }

    /**
     * Reads through readStoredProtectionLevel, the same read tryInitDatabase uses to decide
     * whether to write UNKNOWN; loadProtectionLevel uses a different read.
     */
    public SecurityCategory getStoredProtectionLevel() throws CertException {
        return this.database.readStoredProtectionLevel();
    }

    /**
     * The byte limit is passed unchanged to the database, and its int result is returned;
     * getMarkedLcMessages and deleteMarkedLcMessages act on the messages marked here.
     */
    public int markLcMessages(int maxBytes) throws CertException {
        return this.database.markLcMessages(maxBytes);
    }

    public void setCounter(long counter) throws CertException {
        this.database.setCounter(counter);
    }

    public void setSupportedInterfaces(RfInterfaces interfaces) throws CertException {
        this.database.setSupportedInterfaces(interfaces);
    }

    public void removeFile(FileRequest file) throws CertException {
        this.database.removeFile(file);
    }

    public void storeLcMessage(LcMessage message) throws CertException {
        this.database.storeLcMessage(message);
    }

    public void setState(OsType state) throws CertException {
        this.database.setState(state);
    }

    public void setPushKind(PushKind pushKind) throws CertException {
        this.database.setPushKind(pushKind);
    }

    public void setDeviceId(String deviceId) throws CertException {
        this.database.setDeviceId(deviceId);
    }

    public void setRegistered(boolean registered) throws CertException {
        this.database.setRegistered(registered);
    }

    public void setMobileAppId(long mobileAppId) throws CertException {
        this.database.setMobileAppId(mobileAppId);
    }

    public void storeFile(FileRequest file) throws CertException {
        this.database.storeFile(file);
    }

    public void setInstanceId(String instanceId) throws CertException {
        this.database.setInstanceId(instanceId);
    }

    /**
     * Makes at most two attempts. If the first tryInitDatabase returns false, the database is
     * reset so the second attempt creates every table from scratch. For example, a magic word
     * mismatch rolls back, the reset clears the tables, and the retry writes fresh keys and
     * defaults. A second failure throws "Unable to init database". The key store must already be
     * set by initialize.
     */
    public void openDatabase(SecurityCategory level) throws TransportException {
        if (!tryInitDatabase(level)) {
            resetDatabase();
            if (!tryInitDatabase(level)) {
                ErrorInfo info = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to init database");
                throw new TransportException(info);
            }
        }
    }

    public void setOsVersion(String osVersion) throws CertException {
        this.database.setOsVersion(osVersion);
    }
}
