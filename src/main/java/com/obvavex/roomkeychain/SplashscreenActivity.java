/*
 * Start-up screen that gates entry to the app. On each resume it shows a one-time location
 * disclosure and runs the permission check. When the check reports back, it starts the state
 * controller if the state is still unknown, or otherwise moves on to the privacy-policy step. That
 * step opens registration or the main screen once the policy is accepted, and shows a welcome
 * dialog until it is. Later states arrive through onStateChanged, which starts registration when
 * the state is unregistered and otherwise repeats the policy step.
 */
package com.obvavex.roomkeychain;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import state.AppStateManager;
import app.dialog.DialogController;
import app.dialog.DialogFactory;
import app.dialog.DialogResponse;
import app.model2.LockController;
import app.permission.PermissionChecker;
import app.permission.PrivacyPolicyStore;
import app.resources2.LayoutIds;
import com.obvavex.roomkeychain.abs.AbsActivity;

public class SplashscreenActivity extends AbsActivity {

    /**
     * Created in onCreate, which reads the manifest permissions once.
     */
    private PermissionChecker permissionChecker2;

    /**
     * Activity from getHostActivity, used as the Context for the state manager and the policy
     * store.
     */
    private AppCompatActivity host;

    /**
     * Both outcomes continue the same way, so a refusal does not stop start-up. Neither method
     * runs when the checker starts a system request instead.
     */
    private void checkPermissions() {

        permissionChecker2.check(SplashscreenActivity.this,

                new PermissionChecker.PermissionCallback() {

                    @Override
                    public void onGranted() {

                        proceedAfterState();
                    }
                    @Override
                    public void onDenied() {

                        proceedAfterState();
                    }
                });
    }

    private void proceedAfterState() {
        int state = AppStateManager.get(this).getState();

        // The state is read before start() is called on the controller. A started controller would
        // only repeat its state to onStateChanged, which opens a screen too, so a later check
        // (after a resume, or on a new launch) leaves it alone and opens the screen below once.
        if (state == LockController.ControllerState.cState_unknown.ordinal()) {
            AppStateManager.get(host).start();
        }

        // Nothing is opened here while the state is cState_unknown; onStateChanged continues from
        // other states.
        if (state != LockController.ControllerState.cState_unknown.ordinal()) {
            if (state == LockController.ControllerState.cState_registrationNeedsPhoneNumber.ordinal()) {
                checkPrivacyPolicy();
            } else {
                checkPrivacyPolicy();
            }
        }
    }

    private void checkPrivacyPolicy() {
        PrivacyPolicyStore policyStore = new PrivacyPolicyStore(host);

        if (policyStore.isAccepted()) {

            if (AppStateManager.get(this).getState() ==
                    LockController.ControllerState.cState_registrationNeedsPhoneNumber.ordinal()) {

                RegistrationActivity.start(this);
            } else {
                MainActivity.start(this);
            }
        } else {

          // Negative ends the process. Neutral records acceptance and runs this method again,
          // which then opens the next screen. Positive opens the license page.
          DialogFactory.showWelcomeDialog(this, new DialogController.ResultListener() {

              @Override
              public void onResult(DialogResponse response) {

                  if (response.getButton() == DialogResponse.DialogButton.NEGATIVE) {
                      System.exit(0);

                  } else {
                      if (response.getButton() == DialogResponse.DialogButton.NEUTRAL) {
                          new PrivacyPolicyStore(host).setAccepted(true);
                          checkPrivacyPolicy();

                      } else {
                          if (response.getButton() == DialogResponse.DialogButton.POSITIVE) {
                              MainActivity.openLicense(SplashscreenActivity.this);
                          }
                      }
                  }
              }
          });
            }
    }

    @Override
    public void onStateChanged() {
        super.onStateChanged();
        int state = AppStateManager.get(this).getState();

        // Unregistered starts registration, while needing a phone number or starting up leads to
        // the policy step. Any other state does nothing here.
        if (state == LockController.ControllerState.cState_unregistered.ordinal()) {
            AppStateManager.get(this).startRegistration();
        } else {
            if (state == LockController.ControllerState.cState_registrationNeedsPhoneNumber.ordinal()) {
                checkPrivacyPolicy();
            } else {
                if (state == LockController.ControllerState.cState_startingUp.ordinal()) {
                    checkPrivacyPolicy();
                } else {
                    String message = "Missing state " + LockController.ControllerState.values()[state].name();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_splashscreen);

        // Assigned before onResume, which is the first place that uses it through
        // checkPermissions.
        host = getHostActivity();

        MainApp.getInstance().hideKeyboard(this);

        permissionChecker2 = new PermissionChecker(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The flag is saved when the disclosure dialog is answered with any button, so the dialog
        // appears only until it has been answered once.
        if (!preferences.getBoolean("location_disclosure_shown", false)) {

            DialogFactory.showErrorDialog(
                    "This app requires access to your location to enable Bluetooth features. " +
                            "We do not collect or track your location continuously, and your location is never shared with third parties.",

                    new DialogController.ResultListener() {

                        @Override
                        public void onResult(DialogResponse response) {

                            preferences.edit().putBoolean("location_disclosure_shown", true).apply();

                            // The permission check runs only after the disclosure has been
                            // answered.
                            checkPermissions();
                        }
                    });
        } else {
            checkPermissions();
        }
    }
}
