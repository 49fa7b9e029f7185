package app.storage;

import app.model.AppletId;

import common.RfInterfaces;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * One LC file held by KeyStorage: a main file or one of its subfiles, with its type, RF
 * interfaces, key material, data and precondition. The file's length is the length of its data.
 * Two entries are equal when their file names are.
 */
public class FileEntry {

    private final AppletId appletId;
    private final AppletId mainFileId;
    private final int fileType;
    private final RfInterfaces rfInterfaces;
    private final byte[] keyDeriveInfo;
    private final byte[] keyK2E;
    private final byte[] keyK2RO;
    private final byte[] keyK2RW;
    private final byte[] keyK2WO;
    private byte[] data;
    private byte[] precondition;
    private final boolean hasPrecondition;

    FileEntry(AppletId appletId, AppletId mainFileId, int fileType, RfInterfaces rfInterfaces,
            byte[] keyDeriveInfo, byte[] keyK2E, byte[] keyK2RO, byte[] keyK2RW, byte[] keyK2WO,
            byte[] data, byte[] precondition, boolean hasPrecondition) {
        this.appletId = appletId;
        this.mainFileId = mainFileId;
        this.fileType = fileType;
        this.rfInterfaces = rfInterfaces;
        this.keyDeriveInfo = keyDeriveInfo;
        this.keyK2E = keyK2E;
        this.keyK2RO = keyK2RO;
        this.keyK2RW = keyK2RW;
        this.keyK2WO = keyK2WO;
        this.data = data;
        this.precondition = precondition;
        this.hasPrecondition = hasPrecondition;
    }

    FileEntry copy() {
        return new FileEntry(appletId, mainFileId, fileType, rfInterfaces, keyDeriveInfo, keyK2E,
                keyK2RO, keyK2RW, keyK2WO, data.clone(), precondition.clone(), hasPrecondition);
    }

    public AppletId getAppletId() {
        return appletId;
    }

    public AppletId getMainFileId() {
        return mainFileId;
    }

    /**
     * A main file is its own main file.
     */
    public boolean isMainFile() {
        return appletId.equals(mainFileId);
    }

    public int getFileType() {
        return fileType;
    }

    public RfInterfaces getRfInterfaces() {
        return rfInterfaces;
    }

    public long getLength() {
        return data.length;
    }

    public long getFileSize() {
        return data.length;
    }

    public byte[] getKeyDeriveInfo() {
        return keyDeriveInfo.clone();
    }

    byte[] getKeyK2E() {
        return keyK2E.clone();
    }

    public byte[] getKeyK2RO() {
        return keyK2RO.clone();
    }

    public byte[] getKeyK2RW() {
        return keyK2RW.clone();
    }

    public byte[] getKeyK2WO() {
        return keyK2WO.clone();
    }

    public byte[] getKeyK2EHash() {
        return hash(keyK2E);
    }

    public byte[] getKeyK2ROHash() {
        return hash(keyK2RO);
    }

    public byte[] getKeyK2RWHash() {
        return hash(keyK2RW);
    }

    public byte[] getKeyK2WOHash() {
        return hash(keyK2WO);
    }

    /**
     * The caller keeps the range inside the file (FileHelper.checkDataRange).
     */
    public byte[] readData(long dataOffset, long dataLength) {
        return Arrays.copyOfRange(data, (int) dataOffset, (int) (dataOffset + dataLength));
    }

    byte[] getData() {
        return data.clone();
    }

    void setData(byte[] data) {
        this.data = data;
    }

    /**
     * For a stored entry the precondition of its last change; for a parsed request entry the one
     * the request gave, if any, until the store writes it and gives it the new one.
     */
    public byte[] getPrecondition() {
        return precondition.clone();
    }

    void setPrecondition(byte[] precondition) {
        this.precondition = precondition;
    }

    public boolean hasPrecondition() {
        return hasPrecondition;
    }

    /**
     * SHA-256 of a key, so that a key can be compared without being read out. An absent key has
     * an empty hash.
     */
    private static byte[] hash(byte[] key) {
        if (key.length == 0) {
            return new byte[0];
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(key);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileEntry)) return false;
        return appletId.equals(((FileEntry) o).appletId);
    }

    @Override
    public int hashCode() {
        return appletId.hashCode();
    }
}
