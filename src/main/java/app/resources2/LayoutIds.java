/*
 * Holds one reassignable public static int per field, with values rising in field order and gaps
 * between some of them.
 */
package app.resources2;

public abstract class LayoutIds {
    /**
     * The same name in ViewIds holds a different value, so the class must be chosen as well as the
     * name.
     */
    public static int actionbar = 2131492892;
    public static int activity_main = 2131492893;
    public static int activity_registration = 2131492894;
    public static int activity_splashscreen = 2131492895;
    public static int dialog = 2131492897;
    public static int fragment_all_keys = 2131492898;
    public static int fragment_collect_keys = 2131492899;
    public static int fragment_get_keys = 2131492900;
    public static int fragment_info = 2131492901;
    public static int fragment_navigation_drawer = 2131492902;
    public static int fragment_unlockkeys = 2131492903;
    public static int fragment_welcome = 2131492904;
    public static int item_key = 2131492907;
    public static int item_navigation = 2131492908;
    public static int item_spinner = 2131492909;
}
