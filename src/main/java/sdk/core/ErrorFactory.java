/*
 * Static helpers only: create turns an ErrorCode into a CORE_ERROR ErrorInfo, and the Base64,
 * certificate and byte helpers use create to turn JDK failures into SDK exceptions.
 */
package sdk.core;

import app.cert.CertException;

import common.ErrorInfo;

import error.ErrorDetails;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

/**
 * Builds CORE_ERROR results, and holds the byte and Base64 conversions of the SDK core.
 */
public abstract class ErrorFactory {

    public static ErrorInfo create(ErrorCode code, String message) {
        return new ErrorInfo(ErrorInfo.ErrorType.CORE_ERROR, new ErrorDetails(code.getCode(), message));
    }

    /**
     * The cause's message is appended to the detail message.
     */
    public static ErrorInfo create(ErrorCode code, String message, Throwable cause) {
        // Example: (GENERAL_ERROR, "Base64 decoding failed", e) with e's message "bad" gives the
        // detail "Base64 decoding failed: bad"; a null cause leaves the message as it is.
        return create(code, cause == null ? message : message + ": " + cause.getMessage());
    }

    /**
     * Base64 of the UTF-8 bytes of value, as ASCII bytes.
     */
    public static byte[] encodeBase64(String value) throws EncodingException {
        // A null value throws NullPointerException in getBytes, which the catch turns into an
        // EncodingException as well.
        try {
            return Base64.getEncoder().encode(value.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new EncodingException(create(ErrorCode.GENERAL_ERROR, "Base64 encoding failed", e), e);
        }
    }

    public static byte[] decodeBase64(String base64) throws EncodingException {
        try {
            // The basic decoder throws IllegalArgumentException on any character outside the
            // Base64 alphabet, line breaks included, and that becomes an EncodingException.
            return Base64.getDecoder().decode(base64);
        } catch (RuntimeException e) {
            throw new EncodingException(create(ErrorCode.GENERAL_ERROR, "Base64 decoding failed", e), e);
        }
    }

    /**
     * Parses a Base64 DER X.509 certificate.
     */
    public static Certificate parseCertificate(String base64Der) throws CertException {
        try {
            // Uses the MIME decoder, which skips line separators, so PEM-style wrapped Base64
            // decodes; any failure here or in parsing becomes INVALID_STORAGE_DATA.
            byte[] der = Base64.getMimeDecoder().decode(base64Der);
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new CertException(create(ErrorCode.INVALID_STORAGE_DATA, "Certificate not valid", e), e);
        }
    }

    public static byte[] intToBytes(int value) {
        // Big-endian, as ByteBuffer defaults: 258 gives {0, 0, 1, 2}.
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }

    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }

    /**
     * Big-endian; fewer than four bytes throw BufferUnderflowException.
     */
    public static int bytesToInt(byte[] buffer) {
        // Reads only the first four bytes, so any bytes after them are ignored.
        return ByteBuffer.wrap(buffer).getInt();
    }

    public static long bytesToLong(byte[] buffer) {
        // Needs at least eight bytes, otherwise BufferUnderflowException; bytes after the eighth
        // are ignored.
        return ByteBuffer.wrap(buffer).getLong();
    }
}
