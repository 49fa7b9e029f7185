package resources;

/**
 * Each field holds the integer id of the attribute with the same name. The fields are not final,
 * so they are not compile-time constants and can be reassigned.
 */
public abstract class Attr {
    public static int alpha = 2130968617;
    public static int font = 2130968706;
    public static int fontProviderAuthority = 2130968708;
    public static int fontProviderCerts = 2130968709;
    public static int fontProviderFetchStrategy = 2130968710;
    public static int fontProviderFetchTimeout = 2130968711;
    public static int fontProviderPackage = 2130968712;
    public static int fontProviderQuery = 2130968713;
    public static int fontProviderSystemFontFamily = 2130968714;
    public static int fontStyle = 2130968715;
    public static int fontVariationSettings = 2130968716;
    public static int fontWeight = 2130968717;
    public static int lStar = 2130968734;
    public static int nestedScrollViewStyle = 2130968768;
    public static int queryPatterns = 2130968786;
    public static int shortcutMatchRequired = 2130968797;
    public static int ttcIndex = 2130968861;
}
