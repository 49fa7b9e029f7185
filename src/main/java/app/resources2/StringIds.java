/*
 * Holds one public static int per field, with values rising in field order but not contiguous.
 * app_name follows allkeys_fragment_title by 2, and dialog_about_description follows app_name by
 * 8, so no value can be worked out from a neighbour's. The fields are neither final nor volatile.
 * A reassignment changes what every later reader gets, and is not guaranteed to be visible to
 * other threads without outside synchronization.
 */
package app.resources2;

public abstract class StringIds {
    public static int about = 2131689499;
    public static int allkeys_fragment_title = 2131689500;
    public static int app_name = 2131689502;
    /**
     * From here through registration_title the values are consecutive, 2131689510 to 2131689548,
     * one per field.
     */
    public static int dialog_about_description = 2131689510;
    public static int dialog_enable_blueooth_description = 2131689511;
    public static int dialog_enable_blueooth_title = 2131689512;
    public static int dialog_error_during_register_number_description = 2131689513;
    public static int dialog_error_retry = 2131689514;
    public static int dialog_missing_configuration_description = 2131689515;
    public static int dialog_missing_configuration_title = 2131689516;
    public static int dialog_ok = 2131689517;
    public static int dialog_registration_negative_button = 2131689518;
    public static int dialog_registration_positive_button = 2131689519;
    public static int dialog_registration_title = 2131689520;
    public static int dialog_restart_bt = 2131689521;
    public static int dialog_restart_bt_description = 2131689522;
    public static int duration = 2131689523;
    /**
     * Names that differ by a single letter, such as this one and the next, hold separate values,
     * so a lookup must use the exact field.
     */
    public static int getkeys_fragment_key_available = 2131689524;
    public static int getkeys_fragment_keys_available = 2131689525;
    public static int getkeys_fragment_no_keys_available = 2131689526;
    public static int getkeys_fragment_refresh = 2131689527;
    public static int getkeys_fragment_suggestion = 2131689528;
    public static int getkeys_fragment_title = 2131689529;
    public static int info_description = 2131689530;
    public static int info_fragment_title = 2131689531;
    public static int licences = 2131689532;
    public static int logout = 2131689533;
    public static int logout_description_1 = 2131689534;
    public static int logout_description_2 = 2131689535;
    public static int logout_no = 2131689536;
    public static int logout_unregister = 2131689537;
    public static int opendoor_fragment_hold_near_door = 2131689538;
    public static int opendoor_fragment_title = 2131689539;
    public static int opendoor_fragment_touch_to_unlock = 2131689540;
    public static int opendoor_key_locked = 2131689541;
    public static int opendoor_key_unlocked = 2131689542;
    public static int registration_confirm = 2131689543;
    public static int registration_insert_code = 2131689544;
    public static int registration_insert_your_phone = 2131689545;
    public static int registration_request_code = 2131689546;
    public static int registration_select_your_country = 2131689547;
    public static int registration_title = 2131689548;
    /**
     * The run breaks here: 2131689549 is skipped, and 2131689552 is skipped before
     * syncronize_button.
     */
    public static int server_error_missing_phone_number = 2131689550;
    public static int splahscreen_text = 2131689551;
    public static int syncronize_button = 2131689553;
    public static int syncronize_description = 2131689554;
    public static int tap_to_continue = 2131689555;
    public static int terms_and_privacy = 2131689556;
    public static int user_manuals = 2131689557;
    public static int welcome_accept = 2131689558;
    public static int welcome_description = 2131689559;
    public static int welcome_exit = 2131689560;
    public static int welcome_fragment_description = 2131689561;
    public static int welcome_fragment_title = 2131689562;
    public static int welcome_read = 2131689563;
    /**
     * welcome_title holds the largest value in the class, 2131689564.
     */
    public static int welcome_title = 2131689564;
}
