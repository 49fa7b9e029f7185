package app.registration;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages persistent settings for the app
 */
public class AppPreferences
{
    /**
     * One editor is shared by all setters, and each setter commits synchronously before returning.
     */
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    public static class ServerConfiguration
    {
        public static class LegicConfig
        {
            public String  username;
            public String  password;
            public long    mobileAppId;
            public String  serverUrl;
            public int     unlockTimeout;
        }

        private int success;
        private String id;
        public String info;
        public String verbose;
        public boolean needRegistration;
        public String serverVersion;
        public LegicConfig legic;
        public String publicRegistrationId;
        public boolean forgetRegistration;

        public boolean isSuccess()
        {
            // A missing or non-numeric "success" parses as 0, so it counts as not successful.
            return (success == 1);
        }

        /**
         * Returns null for null input or malformed JSON. Otherwise absent keys take org.json
         * defaults: "" for strings, 0 for numbers, false for booleans. legic stays null when there
         * is no "legic" object.
         */
        public static ServerConfiguration parse(String json)
        {
            ServerConfiguration result = new ServerConfiguration();
            try
            {
                if (json != null)
                {
                    JSONObject object = new JSONObject(json);
                    result.success = object.optInt("success");
                    result.id = object.optString("id");
                    result.info = object.optString("info");
                    result.verbose = object.optString("verbose");
                    result.serverVersion = object.optString("serverVersion");
                    result.needRegistration = object.optBoolean("needRegistration");
                    result.publicRegistrationId = object.optString("publicRegistrationId");
                    result.forgetRegistration = object.optBoolean("forgetRegistration");
                    JSONObject legic = object.optJSONObject("legic");
                    if (legic != null)
                    {
                        result.legic = new LegicConfig();
                        result.legic.username = legic.optString("username");
                        result.legic.password = legic.optString("password");
                        result.legic.mobileAppId = legic.optLong("mobileAppId");
                        result.legic.serverUrl = legic.optString("serverUrl");
                        result.legic.unlockTimeout = legic.optInt("unlockTimeout");
                    }
                    return result;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return null;
        }
    }

    public AppPreferences(Context ctx)
    {
        // The preferences file is named after the package and opened in private mode.
        prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    //
    // Public interface
    //

    /**
     * Parse a server configuration out of the persisted server response
     */
    public ServerConfiguration getConfiguration()
    {
        String server = prefs.getString("CONFIGURATION", null);
        return ServerConfiguration.parse(server);
    }

    /**
     * Return the received configuration as JSON string
     */
    public String getConfigurationJson()
    {
        String server = prefs.getString("CONFIGURATION", null);
        return server;
    }

    /**
     * Return the persisted device ID, if not set yet, determine matching value
     */
    public String getOrCreateDeviceId(Context ctx)
    {
        String result = prefs.getString("DEVICE_ID", null);
        if (result == null)
        {
            // Below API 29 the telephony device ID is used, which needs READ_PHONE_STATE. Without
            // that permission null is returned and nothing is stored, so a later call tries again.
            // From API 29 ANDROID_ID is used instead.
            if (Build.VERSION.SDK_INT < 29)
            {
                // Determine the best matching ID
                TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                {
                    // Unable to get the ID!!!
                    return null;
                }
                else
                {
                    result = telephonyManager.getDeviceId();
                }
            }
            else
                result = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Persist the value
            editor.putString("DEVICE_ID", result).commit();
        }
        return result;
    }

    /**
     * Return the persisted phone number of the device, may be null
     */
    public String getPhoneNumber()
    {
        return prefs.getString("PHONE_NUMBER", null);
    }

    /**
     * Return the normalized phone number, may be null
     */
    public String getNormalizedPhoneNumber()
    {
        return prefs.getString("PHONE_NUMBER_NORMALIZED", null);
    }

    /**
     * Return the push token
     * This may be null, if not set yet.
     */
    public String getPushToken()
    {
        return prefs.getString("PUSH_TOKEN", null);
    }

    /**
     * Get the server version, as received by the persisted configuration response!
     */
    public String getServerVersion()
    {
        ServerConfiguration config = getConfiguration();
        // "0" stands in when no configuration is stored or it cannot be parsed.
        return (config != null) ? config.serverVersion : "0";
    }

    /**
     * Return if the app already registered successfully
     */
    public boolean isRegistered()
    {
        return prefs.getBoolean("REGISTERED", false);
    }

    /**
     * Clear all stored information
     * This does NOT remove the device id!!!
     */
    public void clearKeepingDeviceId(Context ctx)
    {
        // The ID must be read before clear(), because clear() also removes DEVICE_ID. It is then
        // written back. If no ID can be obtained, null is written and the ID is not kept.
        String result = getOrCreateDeviceId(ctx);
        editor.clear().commit();
        editor.putString("DEVICE_ID", result).commit();
    }

    /**
     * Store the communication results of the server
     * @param server - Information received from the server
     */
    public void setConfiguration(String server)
    {
        // Stored as the raw string and parsed again on every getConfiguration() call, so invalid
        // JSON only shows up there as null.
        editor.putString("CONFIGURATION", server).commit();
    }

    /**
     * Set the phone number
     * @param phoneNumber - phone number
     */
    public void setPhoneNumber(String phoneNumber)
    {
        editor.putString("PHONE_NUMBER", phoneNumber);
        editor.commit();
    }

    /**
     * Set the normalized phone number
     * @param phoneNumber - phone number
     */
    public void setNormalizedPhoneNumber(String phoneNumber)
    {
        editor.putString("PHONE_NUMBER_NORMALIZED", phoneNumber);
        editor.commit();
    }

    /**
     * Set to "true" if the app successfully registered at the server
     * @param isRegistered whether the app is registered
     */
    public void setRegistered(boolean isRegistered)
    {
        editor.putBoolean("REGISTERED", isRegistered);
        editor.commit();
    }

    /**
     * Set completly sync flag
     * @param isOneTimeSync - whether the app did a complete sync
     */
    public void setSyncOneTime(boolean isOneTimeSync)
    {
        editor.putBoolean("SYNC_ONE_TIME", isOneTimeSync).commit();
    }

    /**
     * Return, whether the sync has been completed successfully
     */
    public boolean isSyncOneTime()
    {
        return prefs.getBoolean("SYNC_ONE_TIME", false);
    }
}
