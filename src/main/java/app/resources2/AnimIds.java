package app.resources2;

/**
 * Integer ids keyed by field name. The fields are static but not final, so any code can reassign
 * them. The type byte is 0x02: Debian's aapt keeps type 0x01 for attr, so the anims are pinned there
 * in res/values/public.xml.
 */
public abstract class AnimIds {
    public static int collect = 2130837528;
    public static int in_from_left = 2130837530;
    public static int in_from_right = 2130837531;
    public static int out_to_left = 2130837532;
    public static int out_to_right = 2130837533;
    public static int rotate_circle = 2130837534;
    public static int rotate_circle_inverse = 2130837535;
    public static int rotate_key = 2130837536;
    public static int rotate_key_inverse = 2130837537;
}
