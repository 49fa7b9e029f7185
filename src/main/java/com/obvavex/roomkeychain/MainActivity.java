/*
 * Main screen after registration: a drawer-based activity that shows the keys screen, opens web
 * pages and dialogs from drawer items, and follows the lock controller's state. initUi binds the
 * views, sets up the drawer and applies the current state once. After that, onStateChanged
 * switches to registration when the state falls outside the accepted set, and it locks the drawer
 * and menu icon unless the state is a ready one. The resumed flag limits showScreen to the time
 * between onResume and onPause, so fragment transactions never run while paused.
 */
package com.obvavex.roomkeychain;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import state.AppStateManager;
import app.dialog.AlertDialogFragment;
import app.dialog.DialogController;
import app.dialog.DialogFactory;
import app.dialog.DialogResponse;
import app.model2.LockController;
import app.permission.EdgeToEdgeHelper;
import app.resources2.LayoutIds;
import app.resources2.StringIds;
import app.resources2.ValueListener;
import app.resources2.ViewIds;
import com.obvavex.roomkeychain.abs.AbsActivity;
import com.obvavex.roomkeychain.fragment.NavigationDrawerFragment;
import ui.unlock.GetKeysFragment;

public class MainActivity extends AbsActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, ValueListener {

    private DrawerLayout drawerLayout;

    private ImageView backButton;

    private TextView titleView;

    private NavigationDrawerFragment navigationDrawer;

    private boolean resumed;

    private AlertDialogFragment dialog;

    /**
     * Opens the main screen and finishes the calling activity, so pressing back does not return to
     * it.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Hands the license page to whatever app handles ACTION_VIEW for a web address.
     */
    public static void openLicense(Activity activity) {

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse("https://www.vendor.example/legal/app/licenza-uso/"));

        activity.startActivity(intent);
    }

    public static void openPrivacyPolicy(Activity activity) {

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse("https://www.vendor.example/legal/app/privacy-policy/"));

        activity.startActivity(intent);
    }

    private void bindViews() {

        // Must run after setContentView, because both this lookup and the top-bar lookup in
        // setupEdgeToEdge need the inflated layout.
        titleView = (TextView) findViewById(ViewIds.txt_title);

        EdgeToEdgeHelper.setupEdgeToEdge(this);
    }

    private void initUi() {

        bindViews();

        // The drawer fragment is declared in the layout, so it exists as soon as the content view
        // is set.
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(ViewIds.navigation_drawer);

        backButton = (ImageView) findViewById(ViewIds.icon_back);

        // The top icon toggles the drawer. onStateChanged disables it outside the ready states.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!navigationDrawer.isDrawerOpen()) {
                    navigationDrawer.openDrawer();
                } else {
                    navigationDrawer.closeDrawer();
                }
            }
        });

        drawerLayout = (DrawerLayout) findViewById(ViewIds.drawer_layout);

        navigationDrawer.setUp(
                ViewIds.navigation_drawer, drawerLayout);

        // Starts open. onStateChanged below locks it closed when the state is not ready.
        navigationDrawer.openDrawer();

        // Applies the current state right away, so the lock mode and icon match it from the start
        // and not only after the next change.
        onStateChanged();
    }

    /**
     * Ready means the idle ready state or any of the three door-opening stages, so the drawer
     * stays usable while a door is being opened.
     */
    public boolean isReadyState() {
        int state = AppStateManager.get(this).getState();

        if (state == LockController.ControllerState.cState_ready.ordinal()) {
            return true;
        }
        if (state == LockController.ControllerState.cState_openingDoorPrepare.ordinal()) {
            return true;
        }
        if (state == LockController.ControllerState.cState_openingDoorReadyToOpen.ordinal()) {
            return true;
        }
        if (state == LockController.ControllerState.cState_openingDoorUnprepare.ordinal()) {
            return true;
        }

        return false;
    }

    /**
     * Position 1000 shows the keys screen with its title and position 0 shows the about dialog.
     * Every other value does nothing, and so does any call made while paused or before the title
     * view is bound.
     */
    public void showScreen(int position) {

        if (!resumed) {
            return;
        }
        if (titleView == null) {
            return;
        }
        if (getSupportFragmentManager() == null) {
            return;
        }

        if (position == 1000) {
            // The tag lets onResume find this fragment and avoid adding a second copy.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(ViewIds.container,
                            GetKeysFragment.newInstance(), "CURRENT_FRAGMENT")
                    .commit();

            titleView.setText(StringIds.getkeys_fragment_title);
        } else {
            if (position == 0) {
                DialogFactory.showAboutDialog(getHostActivity(), null);
            }
        }
    }

    /**
     * True in the ready states and while registering the phone, starting up, or in standby with
     * Bluetooth off. False sends the user to RegistrationActivity in onStateChanged.
     */
    public boolean isRegistrationNeeded() {
        int state = AppStateManager.get(this).getState();

        if (isReadyState()) {
            return true;
        }
        if (state == LockController.ControllerState.cState_registeringPhone.ordinal()) {
            return true;
        }
        if (state == LockController.ControllerState.cState_startingUp.ordinal()) {
            return true;
        }
        return state == LockController.ControllerState.cState_standbyBlueToothOff.ordinal();
    }

    @Override
    public void onNavigationItemSelected(int position) {
        // Drawer positions: 1 opens the manual page, 2 the license, 3 the privacy policy, 4 asks
        // to confirm logout, and anything else goes to showScreen.
        if (position == 1) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(
                    Uri.parse("https://www.vendor.example/legal/app/manuale/"));
            startActivity(intent);
        } else {
            if (position == 2) {
                openLicense(this);
            } else {
                if (position == 3) {
                    openPrivacyPolicy(this);
                } else {
                    if (position == 4) {
                        DialogFactory.showLogoutDialog(getHostActivity(),
                                new DialogController.ResultListener() {

                                    @Override
                                    public void onResult(DialogResponse response) {
                                        if (response.getButton() == DialogResponse.DialogButton.POSITIVE) {
                                            // The warning dialog is kept so onStateChanged can
                                            // dismiss it before switching to registration.
                                            dialog = DialogFactory.showLogoutWarningDialog(getHostActivity(), null);
                                            AppStateManager.get(getHostActivity()).logout();
                                        }
                                    }
                                });
                    } else {
                        showScreen(position);
                    }
                }
            }
        }
    }

    @Override
    public void onStateChanged() {
        super.onStateChanged();

        AppStateManager.get(this).getState();

        // Example: in cState_unregistered neither the ready set nor the extra states match, so any
        // warning dialog is dismissed and RegistrationActivity replaces this one.
        if (!isRegistrationNeeded()) {
            if (dialog != null) {
                dialog.dismiss();
            }

            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
        }
        // drawerLayout and backButton are assigned in initUi before its own call to this method.
        if (isReadyState()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            backButton.setEnabled(true);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            backButton.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_main);

        initUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        // Adds the keys screen on the first resume, or whenever no tagged fragment is present. An
        // existing one is kept as it is.
        if (getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") == null) {
            showScreen(1000);
        }
    }

    /**
     * Sets the title from a string resource id; the call is ignored until the title view is bound.
     */
    @Override
    public void onValue(int id) {
        if (titleView != null) {
            titleView.setText(id);
        }
    }
}
