/*
 * Stores each table's data key unwrapped: registration installs it directly and nothing is sealed
 * around it.
 */
package keystores;

import keystore.KeyStoreBase;
import keystore.KeyStoreError;

/**
 * Level NONE: each table's data key is stored as it is, beside the data it encrypts, and used
 * directly. The records are encrypted, but anyone who can read the database can read its keys.
 */
public class PlainKeyStore extends KeyStoreBase {

    @Override
    public boolean isPlain() {
        return true;
    }

    @Override
    public boolean isWrapped() {
        return false;
    }

    @Override
    public void storeTableKey(int tableId, byte[] tableSecret, byte[] iv, byte[] key) throws KeyStoreError {
        // The table secret and IV are ignored, and setTableKey rejects keys that are not 32 bytes.
        setTableKey(tableId, key);
    }
}
