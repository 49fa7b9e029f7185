/*
 * Holds a parameter value that may be a string, a long or a base64 string, read from optional JSON
 * keys. fromJson allows zero or one of them and rejects more; hasExactlyOneValue lets callers tell
 * the single-value case apart.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamValue {

    private String stringValue;
    private Long longValue;
    private String base64Value;

    public static ParamValue fromJson(JSONObject jsonEntry) throws JSONException {
        ParamValue result = new ParamValue();

        if (jsonEntry.has("stringValue")) {
            result.setStringValue(jsonEntry.getString("stringValue"));
        }

        if (jsonEntry.has("longValue")) {
            // getLong throws JSONException when the value can't be read as a number.
            result.setLongValue(jsonEntry.getLong("longValue"));
        }

        if (jsonEntry.has("base64BinaryValue")) {
            result.setBase64Value(jsonEntry.getString("base64BinaryValue"));
        }

        // For example, stringValue and longValue both present give a count of 2, so parsing fails;
        // an object with none passes.
        if (result.hasMultipleValues()) {
            throw new JSONException("Multiple values set!");
        }

        return result;
    }

    private boolean hasMultipleValues() {
        int valueCount = 0;
        if (longValue != null) {
            valueCount++;
        }
        if (stringValue != null) {
            valueCount++;
        }
        if (base64Value != null) {
            valueCount++;
        }

        return valueCount > 1;
    }

    public void setLongValue(Long longValue) {
        this.longValue = longValue;
    }

    public void setBase64Value(String base64Value) {
        this.base64Value = base64Value;
    }

    public String getBase64Value() {
        return base64Value;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    /**
     * Counts the same three fields as hasMultipleValues but accepts only a count of 1, so an empty
     * value returns false.
     */
    public boolean hasExactlyOneValue() {
        int valueCount = 0;
        if (longValue != null) {
            valueCount++;
        }
        if (stringValue != null) {
            valueCount++;
        }
        if (base64Value != null) {
            valueCount++;
        }

        return valueCount == 1;
    }
}
