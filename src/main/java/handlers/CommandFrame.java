/*
 * Gathers the steps every handler runs, usually in this order. It checks the lifecycle state,
 * which also records activity, and parses the TLVs after L and CMD. It reads and converts tag
 * values, resolves the main file or a subfile, and opens it from KeyStorage, restricted to the
 * selected main file. It checks the block range, then builds the reply or a soft failure. All
 * connection state lives in ConnectionContext; the class keeps none and only has static helpers.
 */
package handlers;

import app.device.CommandRouter.KeyType;
import app.device.CommandRouter.LifecycleState;
import app.device.StatusException;
import app.device.TlvException;
import app.device.TlvStream;
import app.lc.ConnectionContext;
import app.model.AppletId;
import app.model.FileException;
import app.nfc.KeyStorageMode;
import app.storage.EntryNotFoundException;
import app.storage.FileEntry;
import app.storage.KeyStorage;
import app.storage.StorageException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The command frames a reader exchanges with the phone, shared by the command handlers.
 * <p>
 * A command is [L][CMD][TLV...], L counting the bytes after it; each TLV is a one-byte tag, a
 * one-byte length and the value (TlvStream). A handler answers [L][CMD][00][TLV...]. A failure
 * answers a status: a hard one (StatusException(status), sent as [02][FF][status]) returns the
 * connection to ready; a soft one (sent as [02][CMD][status] with SW1 F1) keeps the file selected,
 * so the reader may authenticate again. CommandRouter itself answers 01 for a malformed frame and
 * 05 for an unknown command; the handlers' statuses follow. Numbers are big-endian; file ids are eight bytes, offsets
 * and lengths two.
 * <p>
 * A session: FileSelect (01) selects a main file and starts the session; Key (02) and GetData
 * (0A) describe it; Challenge (F0) and ExternalAuth (08) authenticate the reader with one of the
 * file's keys (RW, RO or WO) and set up a session key; then ReadBinary (06), Response (F1) and
 * Verify (07) read, Write (04) and Update (03) write, SecureMessaging (0B) and List (09) carry data
 * for the app, ReadRecord (05) carries an LC message for the backend. File data travels encrypted
 * with the session key (LcSession), in whole AES blocks.
 */
final class CommandFrame {

    /** The command is not allowed in the connection's lifecycle state. */
    static final byte STATUS_WRONG_STATE = 0x02;
    /** A TLV the command needs is missing or malformed. */
    static final byte STATUS_WRONG_DATA = 0x03;
    /** No such file, or the file is not part of the selected main file. */
    static final byte STATUS_FILE_NOT_FOUND = 0x04;
    /** The reader's cryptogram or digest does not match. */
    static final byte STATUS_AUTHENTICATION_FAILED = 0x06;
    /** The file has no key of the requested type. */
    static final byte STATUS_ACCESS_DENIED = 0x07;
    /** Another interface or the LC holds the file. */
    static final byte STATUS_FILE_BUSY = 0x08;
    /** The range lies outside the file or is not a whole number of blocks. */
    static final byte STATUS_OUT_OF_RANGE = 0x09;
    /** No response data is waiting. */
    static final byte STATUS_NO_DATA = 0x0A;
    /** A queue or the LC message buffer is full. */
    static final byte STATUS_QUEUE_FULL = 0x0B;
    /** The file store or the cipher failed. */
    static final byte STATUS_GENERAL_ERROR = 0x0C;

    /** Most data bytes one answer carries: whole blocks that fit in a frame with its TLVs. */
    static final int MAX_DATA = 240;

    /**
     * SW1 value that marks a soft failure; a hard failure uses the StatusException constructor
     * that takes only the status.
     */
    private static final byte SOFT_FAILURE = (byte) 0xF1;

    private CommandFrame() {
    }

    /**
     * The answer [L][CMD][00][TLVs...].
     */
    static byte[] reply(byte[] command, byte[]... tlvs) {
        // Takes the command code from byte 1 of the incoming frame, so the answer echoes the
        // command it answers.
        return reply(command[1], tlvs);
    }

    static byte[] reply(byte commandCode, byte[]... tlvs) {
        // The first byte is a placeholder for L, patched once the size of the whole frame is
        // known.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0);
        body.write(commandCode);
        body.write(0);
        for (byte[] tlv : tlvs) {
            body.write(tlv, 0, tlv.length);
        }
        byte[] frame = body.toByteArray();
        // L counts every byte after itself: one TLV of tag, length and two value bytes makes 00
        // CMD 00 plus four bytes, seven in all, so L is 6. The cast keeps only the low byte, so an
        // answer must stay within 255 bytes after L.
        frame[0] = (byte) (frame.length - 1);
        return frame;
    }

    /**
     * A failure that keeps the file selected.
     */
    static StatusException softFailure(byte[] command, byte status) {
        // The payload [02][CMD][status] is the complete answer frame, L being 2 for the command
        // code and the status.
        return new StatusException(SOFT_FAILURE, status, new byte[]{0x02, command[1], status});
    }

    /**
     * Records the reader's activity and checks the connection is in one of the states.
     */
    static void requireState(ConnectionContext context, LifecycleState... allowed) throws StatusException {
        // Activity is recorded before the check, so a command rejected for the wrong state still
        // counts as reader activity.
        context.updateLastActivity();
        LifecycleState state = context.getState();
        for (LifecycleState candidate : allowed) {
            if (candidate == state) {
                return;
            }
        }
        // A wrong state is a hard failure, which returns the connection to ready.
        throw new StatusException(STATUS_WRONG_STATE);
    }

    /**
     * Any state with a file selected.
     */
    static void requireSelected(ConnectionContext context) throws StatusException {
        requireState(context, LifecycleState.eLC_State_file_selected, LifecycleState.eLC_State_challenged,
                LifecycleState.eLC_State_file_rw_authenticated, LifecycleState.eLC_State_file_ro_authenticated,
                LifecycleState.eLC_State_file_wo_authenticated);
    }

    /**
     * Only the three authenticated states; the challenged state left by Challenge does not count.
     */
    static void requireAuthenticated(ConnectionContext context) throws StatusException {
        requireState(context, LifecycleState.eLC_State_file_rw_authenticated,
                LifecycleState.eLC_State_file_ro_authenticated, LifecycleState.eLC_State_file_wo_authenticated);
    }

    /**
     * The TLVs of the command.
     */
    static TlvStream parse(byte[] command) throws StatusException {
        TlvStream stream = new TlvStream();
        try {
            // Skips L and CMD, since the TLVs start at byte 2; a malformed TLV list becomes a hard
            // WRONG_DATA failure.
            stream.load(Arrays.copyOfRange(command, 2, command.length));
        } catch (TlvException e) {
            throw new StatusException(STATUS_WRONG_DATA, e);
        }
        return stream;
    }

    static byte[] value(TlvStream stream, int tag) throws StatusException {
        try {
            // A missing tag makes findEntry throw, which becomes WRONG_DATA, so this is for tags
            // the command requires.
            return stream.findEntry(tag).getValue();
        } catch (TlvException e) {
            throw new StatusException(STATUS_WRONG_DATA, e);
        }
    }

    /**
     * @return null when the command has no such TLV.
     */
    static byte[] optionalValue(TlvStream stream, int tag) {
        try {
            return stream.findEntry(tag).getValue();
        } catch (TlvException e) {
            return null;
        }
    }

    static int toShort(byte[] value) throws StatusException {
        if (value.length != 2) {
            throw new StatusException(STATUS_WRONG_DATA);
        }
        // Big-endian and unsigned: {01, 20} gives 0x0120 = 288, and results range from 0 to 65535.
        return ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
    }

    static long toLong(byte[] value) throws StatusException {
        if (value.length != 8) {
            throw new StatusException(STATUS_WRONG_DATA);
        }
        long result = 0;
        for (byte b : value) {
            // Each byte shifts the result left by eight, so the first byte ends in the top bits; a
            // first byte of 80 or more gives a negative long.
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    static byte[] fromLong(long value) {
        byte[] result = new byte[8];
        // Inverse of toLong, filled from the last byte backwards: 288 gives 00 00 00 00 00 00 01
        // 20.
        for (int i = 7; i >= 0; i--) {
            result[i] = (byte) value;
            value >>= 8;
        }
        return result;
    }

    /**
     * The selected main file.
     */
    static AppletId mainFile(ConnectionContext context) throws StatusException {
        // File Select sets the pending item; null means nothing is selected, which is a state
        // failure rather than a data one.
        AppletId main = context.peekPendingItem();
        if (main == null) {
            throw new StatusException(STATUS_WRONG_STATE);
        }
        return main;
    }

    /**
     * The file a command names with a file id under the tag: a subfile of the selected main file,
     * or the main file itself when the command names none.
     */
    static AppletId targetFile(TlvStream stream, int tag, ConnectionContext context) throws StatusException {
        AppletId main = mainFile(context);
        byte[] fileId = optionalValue(stream, tag);
        if (fileId == null) {
            return main;
        }
        try {
            // A subfile takes the main file's project id and the eight-byte id from the command;
            // an id of the wrong length, or one AppletId refuses, fails as WRONG_DATA.
            return new AppletId(main.getProjectId(), toLong(fileId));
        } catch (FileException e) {
            throw new StatusException(STATUS_WRONG_DATA, e);
        }
    }

    /**
     * Opens a file of the selected main file.
     */
    static FileEntry open(KeyStorage store, AppletId file, ConnectionContext context, boolean readOnly) throws StatusException {
        try {
            FileEntry entry = store.openEntry(file, readOnly);
            // A file that exists but belongs to another main file is reported as not found, so a
            // command cannot reach files outside the selection.
            if (!entry.getMainFileId().equals(mainFile(context))) {
                throw new StatusException(STATUS_FILE_NOT_FOUND);
            }
            return entry;
        } catch (EntryNotFoundException e) {
            throw new StatusException(STATUS_FILE_NOT_FOUND, e);
        } catch (StorageException e) {
            // Any other storage failure is a general error rather than not found.
            throw new StatusException(STATUS_GENERAL_ERROR, e);
        }
    }

    /**
     * Checks that offset and length cover whole blocks inside the file.
     */
    static void checkRange(FileEntry entry, int offset, int length) throws StatusException {
        // Example: offset 32 and length 48 in an 80-byte file pass (32 + 48 = 80); offset 8,
        // length 0 or length 40 fail. Both values come from toShort, so the sum cannot overflow.
        if (offset % 16 != 0 || length <= 0 || length % 16 != 0 || offset + length > entry.getLength()) {
            throw new StatusException(STATUS_OUT_OF_RANGE);
        }
    }

    /**
     * The key of the file for a key type; empty when the file has none.
     */
    static byte[] key(FileEntry entry, KeyType type) {
        switch (type) {
            case eLC_KeyType_RW:
                return entry.getKeyK2RW();
            case eLC_KeyType_RO:
                return entry.getKeyK2RO();
            case eLC_KeyType_WO:
                return entry.getKeyK2WO();
            default:
                // Any other key type, such as the Unknown type File Select sets, yields an empty
                // key, which callers treat as the file having no key.
                return new byte[0];
        }
    }

    /**
     * How the file keeps its keys, from its file type (0 plain, 1 encrypted and MACed).
     */
    static KeyStorageMode keyMode(FileEntry entry) {
        // Any file type other than 1 counts as plain.
        return entry.getFileType() == 1 ? KeyStorageMode.ENCRYPTED_MACED_FILE_KEYS : KeyStorageMode.PLAIN;
    }
}
