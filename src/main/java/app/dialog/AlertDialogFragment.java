/*
 * Builds the dialog's content view from the values readArguments copies out of the fragment
 * arguments: a title, a description and up to three buttons. Each of these is shown only when its
 * text is non-null and non-empty. A button click reports its DialogResponse.DialogButton through
 * onButtonClicked and then dismisses the fragment. The view is wrapped in a platform AlertDialog
 * that cannot be cancelled, so the user closes it with one of the shown buttons.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

public class AlertDialogFragment extends BaseDialogFragment {

    private LinearLayout dialogView;

    private TextView titleView;
    private TextView descriptionView;
    private Button negativeButton;
    private Button neutralButton;
    private Button positiveButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must run first, because every visibility check below reads the title, description,
        // button texts and layout flag that it fills in. With no arguments these stay null and
        // false, so every view is hidden.
        readArguments();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent; the builder attaches it later as the dialog's whole view.
        dialogView = (LinearLayout) inflater.inflate(LayoutIds.dialog, null);
        LinearLayout llBottomBar = (LinearLayout) dialogView.findViewById(ViewIds.bottom_bar);

        boolean isTitleVisible = title != null && !title.isEmpty();
        titleView = (TextView) dialogView.findViewById(ViewIds.txt_title);
        // Uses the same test as isTitleVisible: a null or empty title hides the view and leaves
        // its text untouched.
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        if (isTitleVisible) {
            titleView.setText(this.title);
        }

        descriptionView = (TextView) dialogView.findViewById(ViewIds.txt_description);
        // An empty description is treated like a missing one and hides the view.
        descriptionView.setVisibility(this.description == null || this.description.isEmpty() ? View.GONE : View.VISIBLE);
        if (this.description != null && !this.description.isEmpty()) {
            descriptionView.setText(this.description);
        }

        boolean isNegButtonVisible = this.negativeText != null && !this.negativeText.isEmpty();
        negativeButton = (Button) dialogView.findViewById(ViewIds.btn_negative);
        negativeButton.setVisibility(isNegButtonVisible ? View.VISIBLE : View.GONE);
        if (isNegButtonVisible) {
            // Upper-cased in the default locale before display, so "No" shows as "NO".
            negativeButton.setText(negativeText.toUpperCase());
            negativeButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The result is sent before dismiss is requested, so the listener hears about
                    // the click first; the neutral and positive buttons follow the same order.
                    onButtonClicked(DialogResponse.DialogButton.NEGATIVE);
                    dismiss();
                }
            });
        }

        boolean isNeutralButtonVisible = this.neutralText != null && !this.neutralText.isEmpty();
        neutralButton = (Button) dialogView.findViewById(ViewIds.btn_neutral);
        neutralButton.setVisibility(isNeutralButtonVisible ? View.VISIBLE : View.GONE);
        if (isNeutralButtonVisible) {
            neutralButton.setText(neutralText.toUpperCase());
            neutralButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    onButtonClicked(DialogResponse.DialogButton.NEUTRAL);
                    dismiss();
                }
            });
        }

        boolean isPosButtonVisible = this.positiveText != null && !this.positiveText.isEmpty();
        positiveButton = (Button) dialogView.findViewById(ViewIds.btn_positive);
        positiveButton.setVisibility(isPosButtonVisible ? View.VISIBLE : View.GONE);
        if (isPosButtonVisible) {
            positiveButton.setText(positiveText.toUpperCase());
            positiveButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    onButtonClicked(DialogResponse.DialogButton.POSITIVE);
                    dismiss();
                }
            });
        }

        // The bar is hidden only when all three texts are null or empty; a dialog built with no
        // buttons then shows just its text.
        if (isPosButtonVisible || isNeutralButtonVisible || isNegButtonVisible) {
            llBottomBar.setVisibility(View.VISIBLE);
        } else {
            llBottomBar.setVisibility(View.GONE);
        }

        // Stacks the buttons at full width. Removing and re-adding the neutral button and then the
        // negative one moves both to the end of the bar in that order, behind the positive button.
        if (showButtonsVertical) {
            llBottomBar.setOrientation(LinearLayout.VERTICAL);
            llBottomBar.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            neutralButton.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            positiveButton.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            negativeButton.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            llBottomBar.removeView(neutralButton);
            llBottomBar.addView(neutralButton);
            llBottomBar.removeView(negativeButton);
            llBottomBar.addView(negativeButton);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        Dialog dialog = builder.create();

        // Outside touches and back presses do not close the dialog. The fragment-level flag is set
        // as well, because DialogFragment applies its own cancelable setting to the dialog it
        // manages.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        setCancelable(false);
        return dialog;
    }
}
