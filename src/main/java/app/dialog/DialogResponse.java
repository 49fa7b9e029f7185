/*
 * Carries the outcome of one dialog: the dialog id from its DialogParams, the button pressed,
 * optional text and a result code. BaseDialogFragment.sendResult fills these in.
 */
package app.dialog;

public class DialogResponse {

    private int dialogId;
    private DialogButton button;
    private String text;
    private int resultCode;

    public DialogButton getButton() {
        return button;
    }

    public void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setButton(DialogButton button) {
        this.button = button;
    }

    public void setText(String text) {
        this.text = text;
    }

    public enum DialogButton {
        POSITIVE, NEGATIVE, NEUTRAL, CANCEL, SYNC_PURCHASE
    }
}
