/*
 * Holds the fields that a dialog fragment reads from its arguments, and turns a button press into
 * a DialogResponse handed to a Dispatcher. newInstance packs a DialogParams into the arguments
 * bundle, and readArguments unpacks it under the same keys. withCallbacks attaches the dispatcher
 * and result listener before the fragment is shown.
 */
package app.dialog;

import android.app.DialogFragment;
import android.os.Bundle;

public abstract class BaseDialogFragment extends DialogFragment {

    protected int dialogId;
    protected String title;
    protected String description;
    protected String positiveText;
    protected String neutralText;
    protected String negativeText;
    protected boolean showButtonsVertical;
    /**
     * Set only through withCallbacks and not stored in the arguments, so a fragment rebuilt from
     * its arguments alone has no dispatcher and sendResult sends nothing.
     */
    protected Dispatcher listener;
    private DialogController.ResultListener callback;

    /**
     * Always builds an AlertDialogFragment. Each key here must match the one readArguments reads,
     * and null texts are stored as null so that their views end up hidden.
     */
    public static AlertDialogFragment newInstance(DialogParams params) {

        Bundle args = new Bundle();
        args.putInt("DIALOG_ID", params.getId());
        args.putString("DIALOG_TITLE", params.getTitle());
        args.putString("DIALOG_DESCRIPTION", params.getDescription());
        args.putString("DIALOG_POS_BUTTON_TEXT", params.getPositiveText());
        args.putString("DIALOG_NEG_BUTTON_TEXT", params.getNegativeText());
        args.putString("DIALOG_NEUTRAL_BUTTON_TEXT", params.getNeutralText());
        args.putBoolean("DIALOG_SHOW_BUTTON_VERTICAL", params.isShowButtonsVertical());

        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    protected void onButtonClicked(DialogResponse.DialogButton button) {
        // Button clicks carry no text and result code 0.
        sendResult(null, 0, button);
    }

    protected void sendResult(String text, int resultCode, DialogResponse.DialogButton buttonPressed) {

        if (listener != null) {
            DialogResponse message = new DialogResponse();
            message.setDialogId(dialogId);
            // Only the four named buttons are copied; SYNC_PURCHASE or null leaves the response's
            // button null. Text is kept only for POSITIVE.
            if (buttonPressed == DialogResponse.DialogButton.POSITIVE) {
                message.setButton(DialogResponse.DialogButton.POSITIVE);
                message.setText(text);
            } else if (buttonPressed == DialogResponse.DialogButton.NEGATIVE) {
                message.setButton(DialogResponse.DialogButton.NEGATIVE);
            } else if (buttonPressed == DialogResponse.DialogButton.NEUTRAL) {
                message.setButton(DialogResponse.DialogButton.NEUTRAL);
            } else if (buttonPressed == DialogResponse.DialogButton.CANCEL) {
                message.setButton(DialogResponse.DialogButton.CANCEL);
            }
            message.setResultCode(resultCode);
            // The dispatcher decides whether the callback runs; DialogController skips a null one.
            listener.dispatch(callback, message);
        }
    }

    protected void readArguments() {

        Bundle arguments = getArguments();
        // With no arguments the fields keep their current values, which on a new fragment are 0,
        // null and false.
        if (arguments != null) {
            dialogId = arguments.getInt("DIALOG_ID");
            title = arguments.getString("DIALOG_TITLE");
            description = arguments.getString("DIALOG_DESCRIPTION");
            positiveText = arguments.getString("DIALOG_POS_BUTTON_TEXT");
            neutralText = arguments.getString("DIALOG_NEUTRAL_BUTTON_TEXT");
            negativeText = arguments.getString("DIALOG_NEG_BUTTON_TEXT");
            showButtonsVertical = arguments.getBoolean("DIALOG_SHOW_BUTTON_VERTICAL");
        }
    }

    public BaseDialogFragment withCallbacks(Dispatcher callbacks, DialogController.ResultListener callback) {
        this.listener = callbacks;
        this.callback = callback;
        // Returns this so the call can chain straight into show.
        return this;
    }

    public interface Dispatcher {

        void dispatch(DialogController.ResultListener callback, DialogResponse message);
    }
}
