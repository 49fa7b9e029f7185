/*
 * Keeps whether the user accepted the privacy policy as one boolean in the default shared
 * preferences. It reads as false until setAccepted is called.
 */
package app.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrivacyPolicyStore {

    private final SharedPreferences prefs;

    public PrivacyPolicyStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isAccepted() {
        return prefs.getBoolean("ACCEPT_PRIVACY_POLICY", false);
    }

    public void setAccepted(boolean accepted) {
        SharedPreferences.Editor edit = prefs.edit().putBoolean("ACCEPT_PRIVACY_POLICY", accepted);
        // commit writes synchronously, so a store created right after this reads the new value.
        edit.commit();
    }
}
