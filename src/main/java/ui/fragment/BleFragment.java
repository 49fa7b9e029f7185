package ui.fragment;

import app.model2.LockController;

import state.AppStateManager;

import androidx.fragment.app.Fragment;

/**
 * Gives empty defaults for every controller callback, so subclasses override only the events they
 * need.
 */
public abstract class BleFragment extends Fragment implements LockController.ControllerListener {
    @Override
    public void onOpenDoorCancelledByUser() {

    }

    @Override
    public void onOpenDoorReady(String fileId) {

    }

    @Override
    public void onError(int code, String error) {

    }

    @Override
    public void onStateChanged() {

    }

    @Override
    public void onOpenDoorFailed() {

    }

    @Override
    public void onOpenDoorTimeout() {

    }

    @Override
    public void onPause() {
        // Unregisters after the superclass call, undoing the addListener made in onResume.
        super.onPause();
        AppStateManager.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        // Registers with AppStateManager after the superclass call; onPause removes it again.
        super.onResume();
        AppStateManager.getInstance().addListener(this);
    }
}
