package stubs;

/*
 * Stands in for a door reader, the lock-side peer of the phone's plugin (app/device, handlers): the
 * command frames it sends and the answers it checks. BleDoorReader and NfcDoorReader carry them.
 */

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A door reader's side of the command exchange. It speaks the reader's command frames: [L][CMD][TLV...] with one-byte tags and lengths, answered
 * [L][CMD][00][TLV...] or with a status [02][CMD or FF][status]. It selects a file, authenticates
 * with a file key (the phone's challenge, the reader's random and AES-CBC cryptograms, a session
 * key of AES(key, challenge XOR random)), reads with Response parts and confirms the read with the
 * SHA-256 of the data, and writes, the data encrypted with the session key. The subclasses carry
 * the frames over BLE or NFC; the reader only plays the peer.
 */
public abstract class DoorReaderStandIn {

    private final SecureRandom random = new SecureRandom();
    private byte[] sessionKey;

    /**
     * Sends one command frame to the phone and returns its answer.
     */
    protected abstract byte[] transmit(byte[] frame);

    /**
     * Sends a command with its TLVs; each TLV is given as tag followed by value.
     */
    public byte[] command(int code, byte[]... tlvs) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0);
        frame.write(code);
        for (byte[] tlv : tlvs) {
            frame.write(tlv[0]);
            frame.write(tlv.length - 1);
            frame.write(tlv, 1, tlv.length - 1);
        }
        byte[] bytes = frame.toByteArray();
        bytes[0] = (byte) (bytes.length - 1);
        return transmit(bytes);
    }

    /**
     * The status of an answer: 0 for success.
     */
    public static int status(byte[] answer) {
        return answer[2] & 0xFF;
    }

    /**
     * The value of a TLV of an answer, or null.
     */
    public static byte[] value(byte[] answer, int tag) {
        int at = 3;
        while (at + 1 < answer.length) {
            int length = answer[at + 1] & 0xFF;
            if ((answer[at] & 0xFF) == tag) {
                return Arrays.copyOfRange(answer, at + 2, at + 2 + length);
            }
            at += 2 + length;
        }
        return null;
    }

    public static byte[] tlv(int tag, byte... value) {
        byte[] result = new byte[value.length + 1];
        result[0] = (byte) tag;
        System.arraycopy(value, 0, result, 1, value.length);
        return result;
    }

    public static byte[] number(long value, int length) {
        byte[] result = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            result[i] = (byte) value;
            value >>= 8;
        }
        return result;
    }

    /**
     * File Select of a main file by its file id.
     */
    public byte[] select(long fileId) {
        return command(0x01, tlv(0x01, number(fileId, 8)));
    }

    /**
     * Authenticates with a file key of a type (1 RW, 2 RO, 3 WO).
     *
     * @return whether both sides proved the key.
     */
    public boolean authenticate(int keyType, byte[] key) {
        byte[] challengeAnswer = command(0xF0, tlv(0x01, (byte) keyType));
        if (status(challengeAnswer) != 0) {
            return false;
        }
        byte[] challenge = value(challengeAnswer, 0x01);
        byte[] readerRandom = new byte[16];
        random.nextBytes(readerRandom);
        byte[] answer = command(0x08, tlv(0x01, readerRandom), tlv(0x02, aes(key, concat(readerRandom, challenge))));
        if (status(answer) != 0 || !Arrays.equals(value(answer, 0x01), aes(key, concat(challenge, readerRandom)))) {
            return false;
        }
        byte[] mixed = new byte[16];
        for (int i = 0; i < 16; i++) {
            mixed[i] = (byte) (challenge[i] ^ readerRandom[i]);
        }
        sessionKey = aes(key, mixed);
        return true;
    }

    /**
     * Reads a range of the selected file, fetching the parts that did not fit in one answer, and
     * confirms the read to the phone.
     *
     * @return the plain data, or null when the phone refused.
     */
    public byte[] read(int offset, int length) {
        byte[] answer = command(0x06, tlv(0x02, number(offset, 2)), tlv(0x03, number(length, 2)));
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        while (status(answer) == 0) {
            byte[] part = value(answer, 0x01);
            encrypted.write(part, 0, part.length);
            byte[] remaining = value(answer, 0x02);
            if (((remaining[0] & 0xFF) << 8 | (remaining[1] & 0xFF)) == 0) {
                break;
            }
            answer = command(0xF1);
        }
        if (status(answer) != 0) {
            return null;
        }
        byte[] plain = crypt(Cipher.DECRYPT_MODE, sessionKey, encrypted.toByteArray());
        byte[] confirmed = command(0x07, tlv(0x02, number(offset, 2)), tlv(0x03, number(length, 2)), tlv(0x04, sha256(plain)));
        return status(confirmed) == 0 ? plain : null;
    }

    /**
     * Writes data (whole blocks) into the selected file at the offset.
     *
     * @return the answer.
     */
    public byte[] write(int offset, byte[] data) {
        return command(0x04, tlv(0x02, number(offset, 2)), tlv(0x03, crypt(Cipher.ENCRYPT_MODE, sessionKey, data)));
    }

    private static byte[] aes(byte[] key, byte[] data) {
        return crypt(Cipher.ENCRYPT_MODE, key, data);
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
