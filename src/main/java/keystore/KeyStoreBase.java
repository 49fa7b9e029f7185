/*
 * Keeps the table keys of the SDK store in memory, keyed by table id, and seals records with them
 * in AES-GCM. The subclass register methods unwrap or load each key and all end in setTableKey,
 * and encrypt and decrypt then look the key up by id. By default each registration method throws,
 * so a subclass supports only the paths it overrides. A record is nonce, ciphertext and tag, bound
 * to its table id.
 */
package keystore;

import common.ModuleType;
import common.SecurityCategory;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the key of each table of the SDK store and encrypts and decrypts that table's records
 * with it (AES-256-GCM, a fresh nonce per record, the table id bound as associated data, so a
 * record moved to another table or altered fails to decrypt). Subclasses decide how a table key
 * is kept at rest: plainly beside the data, wrapped by a key stored beside it, or wrapped by a key
 * of the platform's key store.
 */
public abstract class KeyStoreBase {

    /**
     * 32 bytes gives AES-256 table and data keys.
     */
    private static final int KEY_LENGTH = 32;
    protected static final int NONCE_LENGTH = 12;
    /**
     * GCM appends a 16-byte tag to every sealed value.
     */
    protected static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();
    /**
     * Keys live only in memory and are lost when the object goes away, so each table must be
     * registered again on every start.
     */
    private final Map<Integer, SecretKey> tableKeys = new HashMap<>();

    /**
     * Before init this is the level a new store is created at.
     */
    private SecurityCategory level = SecurityCategory.SW_PROTECTION;

    public void init(SecurityCategory level, ModuleType module) throws KeyStoreError {
        // The base class records only the level; the module is left to subclasses.
        this.level = level;
    }

    public SecurityCategory getLevel() {
        return level;
    }

    /**
     * True when tables have no table secret and their data key is used as it is stored.
     */
    public abstract boolean isPlain();

    /**
     * True when no data key is stored: the table secret alone, unwrapped by the key store, gives
     * the table key.
     */
    public abstract boolean isWrapped();

    public byte[] generateIv() {
        return randomBytes(NONCE_LENGTH);
    }

    public byte[] generateKey() {
        return randomBytes(KEY_LENGTH);
    }

    /**
     * Registers a table whose data key is stored, with its table secret (empty for a plain store).
     */
    public void storeTableKey(int tableId, byte[] tableSecret, byte[] iv, byte[] key) throws KeyStoreError {
        // This is thrown unless a subclass supports the path. The message names the level set by
        // init.
        throw new KeyStoreError("A " + level + " key store does not keep data keys");
    }

    /**
     * Registers a table from its table secret alone.
     */
    public void storeTableKeyDirect(int tableId, byte[] tableSecret, byte[] iv) throws KeyStoreError {
        throw new KeyStoreError("A " + level + " key store does not unwrap table secrets");
    }

    /**
     * Creates the table key of a new table, registers it and returns it wrapped by the data key.
     */
    public byte[] wrapTableSecret(int tableId, byte[] iv, byte[] key) throws KeyStoreError {
        throw new KeyStoreError("A " + level + " key store does not wrap table secrets");
    }

    /**
     * Creates the table key of a new table, registers it and returns it wrapped by the key
     * store's own key.
     */
    public byte[] deriveTableSecret(int tableId, byte[] iv) throws KeyStoreError {
        throw new KeyStoreError("A " + level + " key store does not derive table secrets");
    }

    public byte[] encrypt(int tableId, byte[] data) throws KeyStoreError {
        // The record layout is a 12-byte nonce, the ciphertext and a 16-byte tag. For example, 10
        // bytes of data give a 38-byte record.
        byte[] nonce = randomBytes(NONCE_LENGTH);
        try {
            // The associated data is the 4-byte table id alone, because the IV part is empty.
            return join(nonce, seal(tableKey(tableId), nonce, associatedData(tableId, new byte[0]), data));
        } catch (GeneralSecurityException e) {
            throw new KeyStoreError("Unable to encrypt a record of table " + tableId, e);
        }
    }

    public byte[] decrypt(int tableId, byte[] record) throws KeyStoreError {
        // Records shorter than the nonce are rejected here. Records shorter than nonce plus tag
        // then fail in GCM and come back as the same error type.
        if (record == null || record.length < NONCE_LENGTH) {
            throw new KeyStoreError("Record of table " + tableId + " is too short");
        }
        try {
            return open(tableKey(tableId), Arrays.copyOf(record, NONCE_LENGTH), associatedData(tableId, new byte[0]),
                    Arrays.copyOfRange(record, NONCE_LENGTH, record.length));
        } catch (GeneralSecurityException e) {
            throw new KeyStoreError("Unable to decrypt a record of table " + tableId, e);
        }
    }

    protected void setTableKey(int tableId, byte[] key) throws KeyStoreError {
        if (key == null || key.length != KEY_LENGTH) {
            throw new KeyStoreError("Key of table " + tableId + " has a wrong length");
        }
        // Registering a table again replaces its previous key.
        tableKeys.put(tableId, new SecretKeySpec(key, "AES"));
    }

    /**
     * The table id, followed by the table's IV where a table key is wrapped.
     */
    protected static byte[] associatedData(int tableId, byte[] iv) {
        // Table 5 with an empty IV gives 00 00 00 05. The id is written big-endian.
        return join(ByteBuffer.allocate(Integer.BYTES).putInt(tableId).array(), iv);
    }

    protected static byte[] seal(Key key, byte[] nonce, byte[] associatedData, byte[] data) throws GeneralSecurityException {
        // A new Cipher is made per call, so the static helpers share no cipher state.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
        cipher.updateAAD(associatedData);
        return cipher.doFinal(data);
    }

    protected static byte[] open(Key key, byte[] nonce, byte[] associatedData, byte[] sealed) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
        cipher.updateAAD(associatedData);
        return cipher.doFinal(sealed);
    }

    protected static byte[] join(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Using a table that was never registered fails instead of encrypting under another key.
     */
    private SecretKey tableKey(int tableId) throws KeyStoreError {
        SecretKey key = tableKeys.get(tableId);
        if (key == null) {
            throw new KeyStoreError("No key registered for table " + tableId);
        }
        return key;
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
