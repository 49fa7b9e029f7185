/*
 * Shows one dialog fragment at a time on the fragment manager of a weakly held activity. It
 * forwards each DialogResponse to the listener given with that dialog. Showing a new dialog
 * dismisses the one it tracks, and detaching dismisses it and clears the activity reference.
 */
package app.dialog;

import android.app.Activity;
import android.app.FragmentManager;

import java.lang.ref.WeakReference;

public class DialogController implements BaseDialogFragment.Dispatcher {

    private BaseDialogFragment fragment;

    /**
     * Weak, so the controller does not keep the activity reachable; get returns null once it is
     * collected or cleared.
     */
    private WeakReference activityRef;

    public DialogController() {
        //no-op
    }

    private void replaceFragment(BaseDialogFragment fragment) {
        // Only one dialog is tracked, so the previous one is dismissed before the new one takes
        // its place.
        if (this.fragment != null) {
            this.fragment.dismiss();
            this.fragment = null;
        }
        this.fragment = fragment;
    }

    @Override
    public void dispatch(ResultListener callback, DialogResponse dialogResult) {

        if (callback != null) {
            callback.onResult(dialogResult);
        }
    }

    public void attachActivity(Activity activity) {
        activityRef = new WeakReference(activity);
    }

    public void detachActivity(Activity activity) {
        if (fragment != null) {
            fragment.dismiss();
            fragment = null;
        }

        if (activityRef != null) {
            activityRef.clear();
        }
    }

    public Activity getActivity() {
        if (activityRef != null) {
            return (Activity) activityRef.get();
        }
        else {
            return null;
        }

    }

    public FragmentManager getFragmentManager() {

        if (getActivity() != null) {
            return getActivity().getFragmentManager();
        }

        return null;
    }

    /**
     * With no attached activity nothing is shown and null is returned, but replaceFragment still
     * dismisses the previously tracked dialog.
     */
    public AlertDialogFragment showDialog(DialogParams params, ResultListener callback) {
        AlertDialogFragment fragment = null;
        if (getFragmentManager() != null) {
            fragment = BaseDialogFragment.newInstance(params);
            fragment.withCallbacks(this, callback)
                    .show(getFragmentManager(), "CURRENT_FRAGMENT");
        }

        replaceFragment(fragment);
        return fragment;
    }


    public interface ResultListener {
        // Receives the button a dialog was closed with.

        void onResult(DialogResponse message);
    }
}
