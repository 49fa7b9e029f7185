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
    public void onStarted() {

    }

    @Override
    public void onPhoneRequested(String phone) {

    }

    @Override
    public void onErrorCode(int code, String error) {

    }

    @Override
    public void onRegistered() {

    }

    @Override
    public void onDoorOpened() {

    }

    @Override
    public void onDoorClosed() {

    }

    @Override
    public void D0() {
        // Unregisters after the superclass call, undoing the addListener made in I0.
        super.D0();
        AppStateManager.getInstance().removeListener(this);
    }

    @Override
    public void I0() {
        // Registers with AppStateManager after the superclass call; D0 removes it again.
        super.I0();
        AppStateManager.getInstance().addListener(this);
    }
}
