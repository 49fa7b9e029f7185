/*
 * Keeps one AES master key per module and level in the Android key store and uses it to wrap and
 * unwrap table keys. init must run first, because both deriveTableSecret (for new tables) and
 * storeTableKeyDirect (for existing ones) use the master key. The wrapped form is the key store's
 * nonce followed by the sealed table key, and it is bound to the table id and IV.
 */
package keystores;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import common.ModuleType;
import common.SecurityCategory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import keystore.KeyStoreBase;
import keystore.KeyStoreError;

/**
 * Levels OS_PROTECTION and HW_PROTECTION: a master key of the module is made inside Android's
 * platform key store (in StrongBox for HW_PROTECTION) and never leaves it. No data key is stored:
 * each table key is stored only wrapped by that master key, and is unwrapped into memory while
 * the SDK runs. Where the platform key store is missing (a JVM, Robolectric) or cannot give the
 * level asked for, init fails with KeyStoreError.
 */
public class HardKeyStore extends KeyStoreBase {

    private static final String PROVIDER = "AndroidKeyStore";

    /**
     * This is null until init succeeds.
     */
    private SecretKey masterKey;

    @Override
    public void init(SecurityCategory level, ModuleType module) throws KeyStoreError {
        super.init(level, module);
        try {
            // The alias joins module and level names, so each pair has its own master key, and
            // later runs find and reuse it.
            String alias = module.name() + "_" + level.name();
            KeyStore keyStore = KeyStore.getInstance(PROVIDER);
            // load(null) must run before the Android key store can be queried.
            keyStore.load(null);
            Key key = keyStore.getKey(alias, null);
            // A new master key is made only when the alias has none: 256-bit AES, GCM only.
            if (key == null) {
                KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256);
                if (level == SecurityCategory.HW_PROTECTION) {
                    spec.setIsStrongBoxBacked(true);
                }
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
                generator.init(spec.build());
                key = generator.generateKey();
            }
            masterKey = (SecretKey) key;
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            throw new KeyStoreError("Platform key store not available", e);
        }
    }

    @Override
    public boolean isPlain() {
        return false;
    }

    @Override
    public boolean isWrapped() {
        return true;
    }

    @Override
    public byte[] deriveTableSecret(int tableId, byte[] iv) throws KeyStoreError {
        // A random table key, registered only after wrapping succeeds.
        byte[] tableKey = generateKey();
        try {
            // The platform key store picks the nonce itself; it is kept in front of the wrapped key.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, masterKey);
            // The table id and IV are bound as associated data, so unwrapping fails for another
            // table or IV.
            cipher.updateAAD(associatedData(tableId, iv));
            byte[] wrapped = cipher.doFinal(tableKey);
            setTableKey(tableId, tableKey);
            // The result is the nonce followed by the wrapped key and tag. storeTableKeyDirect
            // reads the first 12 bytes back as the nonce.
            return join(cipher.getIV(), wrapped);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new KeyStoreError("Unable to wrap the key of table " + tableId, e);
        }
    }

    @Override
    public void storeTableKeyDirect(int tableId, byte[] tableSecret, byte[] iv) throws KeyStoreError {
        // A secret shorter than the nonce is rejected before it is split.
        if (tableSecret == null || tableSecret.length < NONCE_LENGTH) {
            throw new KeyStoreError("Secret of table " + tableId + " is too short");
        }
        try {
            // The same table id and IV must be given as when the secret was made, or GCM rejects
            // the tag.
            setTableKey(tableId, open(masterKey, Arrays.copyOf(tableSecret, NONCE_LENGTH), associatedData(tableId, iv),
                    Arrays.copyOfRange(tableSecret, NONCE_LENGTH, tableSecret.length)));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new KeyStoreError("Unable to unwrap the key of table " + tableId, e);
        }
    }
}
