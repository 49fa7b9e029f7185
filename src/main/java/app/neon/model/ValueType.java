package app.neon.model;

/**
 * 值类型
 * unknownValue  = 0      未知
 * stringValue   = 1       字符串
 * longValue     = 2      Longs
 * base64Value   = 3      base64 类型
 */
public enum ValueType {
    unknownValue(0),
    stringValue(1),
    longValue(2),
    base64Value(3);
    /**
     * Codes equal the ordinals and the numbering listed above.
     */
    private final int code;

    private ValueType(int value) {
        this.code = value;
    }

}
