/*
 * Holds one reassignable public static int per field, with values rising in field order and gaps,
 * such as 2131296313 for actionbar followed by 2131296324 for bottom_bar. Because the fields are
 * not final they are not constant expressions, so they cannot be switch case labels.
 */
package app.resources2;

public abstract class ViewIds {
    /**
     * LayoutIds also has an actionbar field, with value 2131492892; the two fields are separate
     * and hold different values.
     */
    public static int actionbar = 2131296313;
    public static int bottom_bar = 2131296324;
    public static int box_insert_code = 2131296325;
    public static int box_request_number = 2131296326;
    public static int btn_add = 2131296327;
    public static int btn_confirm = 2131296328;
    public static int btn_negative = 2131296329;
    public static int btn_neutral = 2131296330;
    public static int btn_positive = 2131296331;
    public static int btn_request_code = 2131296332;
    public static int container = 2131296344;
    public static int drawer_layout = 2131296353;
    public static int edt_code = 2131296356;
    public static int edt_prefix = 2131296357;
    public static int edt_your_phone = 2131296358;
    public static int getkeys_collect = 2131296368;
    public static int getkeys_suggestion = 2131296369;
    public static int icon_back = 2131296375;
    public static int img_add = 2131296379;
    public static int img_key_status = 2131296380;
    public static int img_unlock_keys_circle = 2131296381;
    public static int img_unlock_keys_key = 2131296382;
    public static int listView_keys = 2131296389;
    public static int navigation_drawer = 2131296395;
    public static int root = 2131296412;
    /**
     * shadow also appears in DrawableIds, with another value, 2131230843.
     */
    public static int shadow = 2131296428;
    public static int spn_country_code = 2131296436;
    public static int textView = 2131296462;
    public static int txt_country = 2131296469;
    public static int txt_description = 2131296470;
    public static int txt_hotel = 2131296471;
    public static int txt_info = 2131296472;
    public static int txt_keychain_status = 2131296473;
    public static int txt_keys_available = 2131296474;
    public static int txt_save = 2131296475;
    public static int txt_title = 2131296476;
    public static int txt_unlock_key_operation = 2131296477;
    public static int txt_version = 2131296478;
    /**
     * viewflipper holds the largest value in this class, 2131296487.
     */
    public static int viewflipper = 2131296487;
}
