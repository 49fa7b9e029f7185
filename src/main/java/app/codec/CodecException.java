/*
 * A checked exception that wraps a Base64 failure and reuses the cause's message as its own.
 */
package app.codec;

/**
 * A value that is not valid Base64 (or no value at all).
 */
public class CodecException extends Exception {

    public CodecException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
