/*
 * Holds the outcome of one backend call, either an exception or a parsed value, plus a correlation
 * id. The error constructor leaves that id null, while the value constructor sets a placeholder
 * that setCorrelationId can replace.
 */
package app.http;

public class CallResult {

    private Exception error;
    private Object value;
    private String correlationId;

    public CallResult(Exception error) {
        this.error = error;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public Exception getError() {
        return error;
    }

    public Object getValue() {
        return value;
    }

    public boolean hasValue() {
        return value != null;
    }

    public CallResult(Object value) {
        this.value = value;
        this.correlationId = "Not supplied";
    }
}
