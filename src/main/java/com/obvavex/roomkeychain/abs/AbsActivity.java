/*
 * Base activity that turns lock controller state changes into Bluetooth dialogs. While resumed it
 * attaches DialogFactory and registers with AppStateManager, so state callbacks and dialogs arrive
 * only in the foreground. When the state is the Bluetooth-off standby and the adapter is off, it
 * prompts the user to turn Bluetooth on, and it dismisses the prompt once the adapter is on. A
 * door-open timeout swaps the prompt for a restart dialog, which holds back new prompts while it
 * is added.
 */
package com.obvavex.roomkeychain.abs;

import android.Manifest;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.AlertDialogFragment;
import app.dialog.DialogController.ResultListener;
import app.dialog.DialogFactory;
import app.dialog.DialogResponse;
import app.model2.LockController;
import app.permission.PermissionChecker;
import state.AppStateManager;

public abstract class AbsActivity extends AppCompatActivity implements LockController.ControllerListener {

    /**
     * The Bluetooth prompt currently shown, or null. It is cleared once the user answers it, and
     * dismissed when the adapter turns on or a door-open attempt times out.
     */
    private AlertDialogFragment enableDialog;
    /**
     * While this dialog shows, requestBluetoothEnable shows nothing, so the restart dialog is not
     * covered by a Bluetooth prompt.
     */
    private AlertDialogFragment guardDialog;
    PermissionChecker permissionChecker;

    @Override
    public void onOpenDoorCancelledByUser() {

    }

    @Override
    public void onOpenDoorReady(String fileId) {
    }

    @Override
    public void onError(int error, String message) {
        DialogFactory.showErrorDialog(message, new ResultListener() {
            @Override
            public void onResult(DialogResponse response) {

            }
        });
    }

    @Override
    public void onStateChanged() {
        // A prompt is shown only when the adapter is off and the state is the Bluetooth-off
        // standby. An off adapter in any other state leaves an open prompt as it is.
        int state = AppStateManager.get(this).getState();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled() && state == LockController.ControllerState.cState_standbyBlueToothOff.ordinal()) {
            requestBluetoothEnable();
        } else if (bluetoothAdapter.isEnabled()) {
            if (enableDialog != null) {
                enableDialog.dismiss();
                enableDialog = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionChecker = new PermissionChecker(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detached and unregistered here and reattached in onResume, so the pair stays balanced
        // across pause and resume.
        DialogFactory.detach(this);
        AppStateManager.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DialogFactory.attach(this);
        AppStateManager.getInstance().register(this);
    }

    @Override
    public void onOpenDoorFailed() {

    }

    @Override
    public void onOpenDoorTimeout() {
        if (enableDialog != null) {
            enableDialog.dismiss();
            enableDialog = null;
        }
        // The Bluetooth prompt is replaced by the restart dialog, which blocks further Bluetooth
        // prompts while it shows.
        guardDialog = DialogFactory.showRestartDialog(getHostActivity());
    }

    protected AppCompatActivity getHostActivity() {
        return this;
    }

    protected void requestBluetoothEnable() {
        // Each call that gets past this check shows a new dialog and overwrites enableDialog.
        if (guardDialog != null && guardDialog.isAdded()) return;
        enableDialog = DialogFactory.showBluetoothDialog(this, new ResultListener() {
            @Override
            public void onResult(DialogResponse response) {
                if (response.getButton() == DialogResponse.DialogButton.POSITIVE) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // The settings screen opens only if the adapter is still off and
                    // BLUETOOTH_CONNECT is granted. Otherwise a positive answer just closes the
                    // dialog.
                    boolean hasPermission = permissionChecker.hasPermissions(AbsActivity.this, Manifest.permission.BLUETOOTH_CONNECT);
                    if (!bluetoothAdapter.isEnabled() && hasPermission) {
                        Intent intentOpenBluetoothSettings = new Intent();
                        intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intentOpenBluetoothSettings);
                    }
                } else {
                    // Any answer other than positive re-prompts after the delay while the adapter
                    // stays off, so the prompt keeps returning until Bluetooth is on.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (!bluetoothAdapter.isEnabled()) {
                                requestBluetoothEnable();
                            }
                        }
                    }, 1 * 1000); // wait for 1 seconds
                }
                // This runs before the delayed re-prompt fires, so it clears the answered dialog
                // and not the one that the re-prompt creates.
                enableDialog = null;
            }
        });
    }
}
