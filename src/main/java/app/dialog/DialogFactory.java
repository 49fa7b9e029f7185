/*
 * Builds the app's fixed dialogs from string resources and shows them through one static
 * DialogController. The controller is created only by the private constructor. getInstance must
 * therefore be called once before attach, detach or any show method does anything, and until then
 * show returns null. attach and detach pass the activity through to the controller. Each show
 * method fills a DialogParams with an id that the listener gets back in the DialogResponse.
 */
package app.dialog;

import app.resources2.StringIds;

import app.permission.VersionInfo;

import android.app.Activity;
import android.content.Context;

public class DialogFactory {

    /**
     * Static but assigned in the constructor, which runs only on the first getInstance call;
     * before that it is null.
     */
    protected static DialogController controller;

    private static DialogFactory instance;

    private DialogFactory() {
        controller = new DialogController();
    }

    public static void attach(Activity activity) {
        if (controller != null) {
            controller.attachActivity(activity);
        }
    }

    public static DialogFactory getInstance() {

        if (instance == null) {
            instance = new DialogFactory();
        }

        return instance;
    }

    public static void detach(Activity activity) {
        if (controller != null) {
            controller.detachActivity(activity);
        }
    }

    private static String getString(Context context, int resourceId) {

        return context.getResources().getString(resourceId);

    }

    public static AlertDialogFragment showAboutDialog(Context context, DialogController.ResultListener callback) {

        // The description resource is a format string filled with the app name and then the
        // version label.
        String description = String.format(getString(context, StringIds.dialog_about_description),
                context.getString(StringIds.app_name), VersionInfo.getVersionLabel(context));
        DialogParams params = new DialogParams(11000, null, description);
        // Only the right-hand slot is set, so a single positive button shows.
        params.setButtons(null, null, context.getString(StringIds.dialog_ok));
        return show(params, callback);

    }

    private static AlertDialogFragment show(DialogParams params, DialogController.ResultListener callback) {

        if (controller == null) {
            return null;
        }

        // The controller returns null when no activity is attached.
        return controller.showDialog(params, callback);
    }

    public static void showRegistrationDialog(Context context, String message, DialogController.ResultListener callback) {

        String title = getString(context, StringIds.dialog_registration_title);

        DialogParams params = new DialogParams(10000, title, message);
        // Left maps to negative and right to positive, with no neutral button.
        params.setButtons(getString(context, StringIds.dialog_registration_negative_button), null,
                getString(context, StringIds.dialog_registration_positive_button));

        show(params, callback);

    }

    public static AlertDialogFragment showBluetoothDialog(Context context, DialogController.ResultListener callback) {

        String title = getString(context, StringIds.dialog_enable_blueooth_title);
        String description = getString(context, StringIds.dialog_enable_blueooth_description);
        DialogParams params = new DialogParams(11000, title,
                description);
        // Uses the fixed Yes/No literals from DialogParams, not string resources.
        params.useYesNoButtons();

        return show(params, callback);
    }

    public static AlertDialogFragment showErrorDialog(String message, DialogController.ResultListener callback) {

        DialogParams params = new DialogParams(17000, null, message);
        params.useOkButton();

        return show(params, callback);
    }

    public static AlertDialogFragment showLogoutDialog(Context context, DialogController.ResultListener callback) {

        String title = getString(context, StringIds.logout);
        String description = getString(context, StringIds.logout_description_1);
        String negativeButtonText = getString(context, StringIds.logout_no);
        String positiveButtonText = getString(context, StringIds.logout_unregister);

        DialogParams params = new DialogParams(15000, title, description);
        // The unregister text goes to the positive button and the "no" text to the negative one.
        params.setButtons(negativeButtonText, null, positiveButtonText);

        return show(params, callback);
    }

    public static AlertDialogFragment showLogoutWarningDialog(Context context, DialogController.ResultListener callback) {

        String title = getString(context, StringIds.logout);
        String description = getString(context, StringIds.logout_description_2);

        // No buttons are set, so AlertDialogFragment hides the whole bottom bar.
        DialogParams params = new DialogParams(16000, title,
                description);

        return show(params, callback);
    }

    public static AlertDialogFragment showRestartDialog(Context context) {

        String title = getString(context, StringIds.dialog_restart_bt);
        String description = getString(context, StringIds.dialog_restart_bt_description);
        DialogParams params = new DialogParams(1900, title,
                description);
        params.useOkButton();

        // No listener is given: dispatch skips the null callback, so pressing OK only dismisses
        // the dialog.
        return show(params, null);
    }

    public static AlertDialogFragment showWelcomeDialog(Context context, DialogController.ResultListener callback) {

        String title = getString(context, StringIds.welcome_title);
        String description = getString(context, StringIds.welcome_description);
        String negativeButtonText = getString(context, StringIds.welcome_exit);
        String neutralButtonText = getString(context, StringIds.welcome_accept);
        String positiveButtonText = getString(context, StringIds.welcome_read);

        DialogParams params = new DialogParams(2000, title, description);
        // Exit, accept and read fill negative, neutral and positive. The vertical flag then
        // reorders the bar so that read comes before accept, followed by exit.
        params.setButtons(negativeButtonText, neutralButtonText, positiveButtonText);
        params.setShowButtonsVertical(true);

        return show(params, callback);
    }
}
