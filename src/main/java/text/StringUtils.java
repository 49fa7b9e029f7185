package text;

import ranges.RangeUtils;
import runtime.NullChecks;

abstract class StringUtils extends StringFunctions {
    public static final boolean regionMatches(String str, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
        NullChecks.checkParameterNotNull(str, "<this>");
        NullChecks.checkParameterNotNull(other, "other");
        if (!ignoreCase) {
            return str.regionMatches(thisOffset, other, otherOffset, length);
        }
        return str.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
    }

    /**
     * Replaces each non-overlapping match from left to right. Returns str itself when nothing
     * matches.
     */
    public static final String replace(String str, String oldValue, String newValue, boolean ignoreCase) {
        NullChecks.checkParameterNotNull(str, "<this>");
        NullChecks.checkParameterNotNull(oldValue, "oldValue");
        NullChecks.checkParameterNotNull(newValue, "newValue");
        int start = 0;
        int index = StringSearch.indexOf(str, oldValue, 0, ignoreCase);
        if (index < 0) {
            return str;
        }
        int length = oldValue.length();
        // Stepping at least one character keeps the search advancing when oldValue is empty.
        int searchStep = RangeUtils.atLeast(length, 1);
        // Sized for exactly one replacement, e.g. length 10, old 3, new 5 gives 12. The builder
        // grows if there are more matches, and a negative sum means int overflow.
        int newLength = (str.length() - length) + newValue.length();
        if (newLength < 0) {
            throw new OutOfMemoryError();
        }
        StringBuilder sb = new StringBuilder(newLength);
        do {
            sb.append((CharSequence) str, start, index);
            sb.append(newValue);
            start = index + length;
            // A match at the end of str leaves nothing further to search.
            if (index >= str.length()) {
                break;
            }
            index = StringSearch.indexOf(str, oldValue, index + searchStep, ignoreCase);
        } while (index > 0);
        sb.append((CharSequence) str, start, str.length());
        String result = sb.toString();
        NullChecks.checkExpressionNotNull(result, "stringBuilder.append(this, i, length).toString()");
        return result;
    }

    // Uses ignoreCase = false when its bit is set in the defaults mask.
    public static String replace$default(String str, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 4) != 0) {
            ignoreCase = false;
        }
        return replace(str, oldValue, newValue, ignoreCase);
    }
}
