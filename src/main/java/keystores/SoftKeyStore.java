/*
 * Wraps each table's random key under the data key stored with it, sealing with AES-GCM and the
 * table's IV as nonce; storeTableKey reverses this at load time.
 */
package keystores;

import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

import keystore.KeyStoreBase;
import keystore.KeyStoreError;

/**
 * Levels NO_PROTECTION and SW_PROTECTION: keys are kept in software only. Each table has a random
 * table key, stored wrapped (AES-GCM, the table's IV as nonce, the table id and IV bound) by the
 * table's data key, which is stored beside it. The wrap binds key, table and IV together; it does
 * not hide the keys from anyone who can read the database.
 */
public class SoftKeyStore extends KeyStoreBase {

    @Override
    public boolean isPlain() {
        return false;
    }

    @Override
    public boolean isWrapped() {
        return false;
    }

    @Override
    public byte[] wrapTableSecret(int tableId, byte[] iv, byte[] key) throws KeyStoreError {
        // A new random key each call, registered only when the seal succeeds.
        byte[] tableKey = generateKey();
        try {
            // The secret is the 32-byte key sealed with its 16-byte tag, 48 bytes with no nonce
            // prefix, since the IV is kept apart.
            byte[] tableSecret = seal(new SecretKeySpec(key, "AES"), iv, associatedData(tableId, iv), tableKey);
            setTableKey(tableId, tableKey);
            return tableSecret;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KeyStoreError("Unable to wrap the key of table " + tableId, e);
        }
    }

    @Override
    public void storeTableKey(int tableId, byte[] tableSecret, byte[] iv, byte[] key) throws KeyStoreError {
        try {
            // Unwrapping fails unless the data key, IV and table id all match those used for
            // wrapping.
            setTableKey(tableId, open(new SecretKeySpec(key, "AES"), iv, associatedData(tableId, iv), tableSecret));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KeyStoreError("Unable to unwrap the key of table " + tableId, e);
        }
    }
}
