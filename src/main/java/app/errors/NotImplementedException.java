/*
 * An unchecked exception that carries only a caller-supplied message.
 */
package app.errors;

public class NotImplementedException extends RuntimeException {
    public NotImplementedException(String message) {
        super(message);
    }
}
