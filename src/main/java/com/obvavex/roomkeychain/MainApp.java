/*
 * Application class that stores itself in a static field when the process starts, initialises ACRA
 * crash reporting, and creates the app-wide state manager and dialog factory. It also provides a
 * helper that hides the soft keyboard.
 */
package com.obvavex.roomkeychain;

import state.AppStateManager;
import app.dialog.DialogFactory;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.acra.ACRA;

public class MainApp extends Application {

    /**
     * Set in onCreate, so it is null until the application has been created.
     */
    private static MainApp instance;

    public static MainApp getInstance() {
        return instance;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        // When nothing has focus, a new view is used so the call below still gets a view to take a
        // window token from.
        if (currentFocus == null) currentFocus = new View(activity);
        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ACRA.init(this);
        AppStateManager.get(this);

        DialogFactory.getInstance();
    }
}
