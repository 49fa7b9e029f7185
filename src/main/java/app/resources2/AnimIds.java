package app.resources2;

/**
 * Integer ids keyed by field name. The fields are static but not final, so any code can reassign
 * them.
 */
public abstract class AnimIds {
    public static int collect = 2130771992;
    public static int in_from_left = 2130771994;
    public static int in_from_right = 2130771995;
    public static int out_to_left = 2130771996;
    public static int out_to_right = 2130771997;
    public static int rotate_circle = 2130771998;
    public static int rotate_circle_inverse = 2130771999;
    public static int rotate_key = 2130772000;
    public static int rotate_key_inverse = 2130772001;
}
