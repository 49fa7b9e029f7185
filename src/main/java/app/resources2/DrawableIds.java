/*
 * Holds integer ids as public static int fields of an abstract class that cannot be instantiated
 * directly. The fields are not final, so they are not compile-time constants and cannot be switch
 * case labels. An assignment anywhere replaces the value every later reader sees.
 */
package app.resources2;

public abstract class DrawableIds {
    public static int actionbar_back = 2131230799;
    public static int actionbar_logo = 2131230800;
    public static int actionbar_menu = 2131230801;
    public static int background = 2131230802;
    public static int botton = 2131230803;
    public static int edit_text_material = 2131230812;
    public static int get_keys_sync = 2131230813;
    public static int getkeys_icon_left = 2131230814;
    public static int getkeys_icon_right = 2131230815;
    public static int ic_launcher_background = 2131230822;
    public static int key_activated = 2131230823;
    public static int key_available = 2131230824;
    public static int key_disabled = 2131230825;
    public static int open_door_circle_blue = 2131230839;
    public static int open_door_circle_green = 2131230840;
    public static int open_door_circle_red = 2131230841;
    public static int open_door_key = 2131230842;
    /**
     * shadow is also a field in ViewIds, with a different value.
     */
    public static int shadow = 2131230843;
    public static int textfield_activated_mtrl_alpha = 2131230845;
    public static int textfield_default_mtrl_alpha = 2131230846;
}
