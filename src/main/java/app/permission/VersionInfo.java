/*
 * Builds a label such as "Ver 2.1 (15)" from the installed package's version name and code. It
 * falls back to "Ver unknown" when the package lookup fails.
 */
package app.permission;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class VersionInfo {

    private static String formatVersion(String name, int code) {
        return "Ver " + name + " (" + code + ")";
    }

    public static String getVersionLabel(Context context) {

        // Starts as the fallback, so a failed lookup still returns a label.
        String version = unknownVersion();

        try {
            PackageManager pm = context.getPackageManager();
            String pkg = context.getPackageName();
            PackageInfo info = pm.getPackageInfo(pkg, 0);

            version = formatVersion(info.versionName, info.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    private static String unknownVersion() {
        return "Ver unknown";
    }
}
