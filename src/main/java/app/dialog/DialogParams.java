/*
 * Collects the id, texts and button layout flag for one dialog. BaseDialogFragment.newInstance
 * copies these through the getters into fragment arguments. A null or empty text means the
 * matching view is hidden.
 */
package app.dialog;

public class DialogParams {

    private int dialogId;
    private String title;
    private String description;
    private String positiveText;
    private String neutralText;
    private String negativeText;
    private int style = -1;
    private boolean showButtonsVertical;

    public DialogParams(int dialogId, String title, String description) {

        this.dialogId = dialogId;
        this.title = title;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return dialogId;
    }

    public String getNeutralText() {
        return neutralText;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowButtonsVertical() {
        return showButtonsVertical;
    }

    public void useYesNoButtons() {

        // Fixed literals; any neutral text already set stays.
        positiveText = "Yes";
        negativeText = "No";

    }

    /**
     * Positional: left becomes negative, middle becomes neutral and right becomes positive. A null
     * argument leaves that button hidden.
     */
    public void setButtons(String leftButtonText, String middleButtonText, String rightButtonText) {

        this.positiveText = rightButtonText;
        this.neutralText = middleButtonText;
        this.negativeText = leftButtonText;

    }

    /**
     * Clears the negative text but leaves any neutral text as it was.
     */
    public void useOkButton() {

        positiveText = "OK";
        negativeText = null;
    }


    public void setShowButtonsVertical(boolean showButtonsVertical) {
        this.showButtonsVertical = showButtonsVertical;
    }
}
