/*
 * Reads the permissions the app's manifest requests and, when check is called, asks the user for
 * those that are in a fixed list of six, apply to the running Android version and are not yet
 * granted. The constructor fills declaredPermissions once. check copies that list into
 * pendingPermissions, stores the callback and calls requestMissing. requestMissing then either
 * starts one system permission request or reports straight to the callback.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionChecker {

    /**
     * Holds the requested permission names in manifest order. It stays empty when the package
     * lookup fails or the manifest requests none.
     */
    private final ArrayList declaredPermissions;

    private String[] pendingPermissions;

    private PermissionCallback callback;

    /**
     * Only names in this list are ever requested; any other declared permission is skipped by
     * requestMissing.
     */
    private final String[] requiredPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE
    };

    public PermissionChecker(Context context) {
        declaredPermissions = new ArrayList();

        PackageManager pm = context.getPackageManager();

        try {
            // GET_PERMISSIONS makes requestedPermissions available. That field is null when
            // nothing is requested, which is why the loop below is guarded.
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

            String[] permissions = info.requestedPermissions;

            if (permissions != null) {
                for (int i = 0; i < permissions.length; i++) {
                    declaredPermissions.add(permissions[i]);
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void requestMissing(Activity activity) {
        if (callback == null) {
            return;
        }
        if (pendingPermissions == null) {
            return;
        }
        // Reached when the declared list is empty, including after a failed package lookup. This
        // is the only path that calls onDenied.
        if (pendingPermissions.length <= 0) { // permissions not declared
            pendingPermissions = null;
            callback.onDenied();
            return;
        }

        ArrayList missing = new ArrayList();

        boolean permissionRequired = false;

        for (int i = 0; i < pendingPermissions.length; i++) {

            if (isRequiredPermission(pendingPermissions[i])) {

                // The three Bluetooth permissions are runtime permissions only from Android 12
                // (S), so on older versions they count as not applicable and are never requested.
                boolean applicable = true;

                if (pendingPermissions[i].equalsIgnoreCase(Manifest.permission.BLUETOOTH_CONNECT)) {
                    applicable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
                } else if (pendingPermissions[i].equalsIgnoreCase(Manifest.permission.BLUETOOTH_SCAN)) {
                    applicable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
                } else if (pendingPermissions[i].equalsIgnoreCase(Manifest.permission.BLUETOOTH_ADVERTISE)) {
                    applicable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
                } else if (pendingPermissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    applicable = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
                }

                // Example: if all six are declared, the device runs Android 12 and only fine
                // location is granted, missing ends up with the other five.
                if (applicable && ContextCompat.checkSelfPermission(activity, pendingPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(pendingPermissions[i]);
                    permissionRequired = true;
                }
            }
        }

        // With nothing missing, onGranted fires at once. Otherwise one system request is made with
        // request code 1234, and nothing in this class calls the callback afterwards.
        if (activity != null) {
            if (permissionRequired) {
                ActivityCompat.requestPermissions(activity, (String[]) missing.toArray(new String[missing.size()]), 1234);
            } else {
                callback.onGranted();
            }
        }
    }

    private boolean isRequiredPermission(String permission) {
        for (String required : requiredPermissions) {
            if (required.equalsIgnoreCase(permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false at the first permission that is not granted, and true when every one is
     * granted or none is given.
     */
    public boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void check(Activity activity, PermissionCallback callback) {
        // Rebuilt from the declared list on every call, so each check looks at everything again. A
        // later call also replaces the stored callback.
        pendingPermissions = new String[declaredPermissions.size()];

        this.callback = callback;

        for (int i = 0; i < declaredPermissions.size(); i++) {
            String item = (String) declaredPermissions.get(i);
            pendingPermissions[i] = item;
        }

        requestMissing(activity);
    }

    public interface PermissionCallback {

        void onGranted();

        void onDenied();
    }
}
