package text;

abstract class CharUtils extends CharFunctions {
    public static final boolean charsEqual(char ch, char other, boolean ignoreCase) {
        if (ch == other) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        // The lowercase forms of the uppercased characters are also compared, which matches
        // letters whose uppercase forms differ but whose lowercase forms agree.
        char uppercaseChar = Character.toUpperCase(ch);
        char uppercaseChar2 = Character.toUpperCase(other);
        return uppercaseChar == uppercaseChar2 || Character.toLowerCase(uppercaseChar) == Character.toLowerCase(uppercaseChar2);
    }
}
