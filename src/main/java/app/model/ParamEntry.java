/*
 * Parses one named parameter from JSON: its value is read first, then either a system parameter
 * name, checked against ParamType and the value's type, or a free custom name.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamEntry {

    private ParamType systemParam;
    private String customParamName;
    private ParamValue value;

    public static ParamEntry fromJson(JSONObject jsonEntry) throws JSONException {
        ParamEntry result = new ParamEntry();

        // ParamValue.fromJson already rejects more than one value, so the later checks see zero or
        // one.
        result.setValue(ParamValue.fromJson(jsonEntry));

        // systemParamName takes priority; a customParamName in the same object is then ignored.
        if (jsonEntry.has("systemParamName")) {
            String paramName = jsonEntry.getString("systemParamName");
            if (!isSystemParamName(paramName)) {
                throw new JSONException("Invalid system param name found");
            }

            result.setSystemParam(ParamType.valueOf(paramName));
            // For example, systemParamName "vcp" with stringValue "5" has no long value, so the
            // check fails and this throws.
            if (!result.isValueTypeValid()) {
                throw new JSONException("Invalid value type for system param " + result.getSystemParam().name());
            }
        } else if (jsonEntry.has("customParamName")) {
            result.setCustomParamName(jsonEntry.getString("customParamName"));
        } else {
            throw new JSONException("No system param or custom param name found");
        }

        return result;
    }

    /**
     * Relies on valueOf throwing for names that match no constant; any exception counts as not a
     * system name.
     */
    private static boolean isSystemParamName(String name) {
        try {
            ParamType.valueOf(name);
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * Without a system parameter this returns false; with no value set it returns true, so system
     * parameters may carry no value.
     */
    private boolean isValueTypeValid() {
        ParamType paramName = getSystemParam();
        if (paramName == null) {
            return false;
        }

        // without exactly one value there is no type to check
        ParamValue paramValue = getValue();
        if (paramValue == null) {
            return true;
        }
        if (!paramValue.hasExactlyOneValue()) {
            return true;
        }

        // Each listed case returns, so the final false is reached only for a ParamType constant
        // not named here.
        switch (paramName) {
            case displayName:
            case description:
                return paramValue.getStringValue() != null;
            case vcp:
            case rfInterfaceBleEnabled:
            case rfInterfaceHceEnabled:
                return paramValue.getLongValue() != null;
            case icon:
                return paramValue.getBase64Value() != null;
        }
        return false;
    }

    public String getCustomParamName() {
        return customParamName;
    }

    public void setValue(ParamValue paramValue) {
        this.value = paramValue;
    }

    public void setSystemParam(ParamType systemParam) {
        this.systemParam = systemParam;
    }

    public ParamValue getValue() {
        return value;
    }

    public void setCustomParamName(String customParamName) {
        this.customParamName = customParamName;
    }

    public ParamType getSystemParam() {
        return systemParam;
    }
}
