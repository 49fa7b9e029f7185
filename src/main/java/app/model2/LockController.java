package app.model2;

/**
 * The door-lock controller the screens drive. States and errors travel as ordinals of the enums
 * below; every change reaches the single listener set with setListener.
 */
public interface LockController {

    void start();

    void startRegistration();

    void setPhoneNumber(String value);

    void verifySmsCode(String value);

    void setLicenceCode(String value);

    void openDoor();

    void logout();

    void cancelOpenDoor();

    int getState();

    void setListener(ControllerListener listener);

    /**
     * cState_unknown comes first: a state of 0 means the controller has not been started.
     */
    enum ControllerState {
        cState_unknown,
        cState_stop,
        cState_startupFailed,
        cState_startingUp,
        cState_unregistered,
        cState_registrationNeedsPhoneNumber,
        cState_registrationNeedsSMSCode,
        cState_registeringPhone,
        cState_syncronizing,
        cState_ready,
        cState_openingDoorPrepare,
        cState_openingDoorReadyToOpen,
        cState_openingDoorUnprepare,
        cState_unregistering,
        cState_standbyBlueToothOff
    }

    enum ControllerError {
        cError_missingLicenceCode,
        cError_requestInWrongState,
        cError_serverError,
        cError_wrongPhoneNumber,
        cError_wrongSMSCode,
        cError_tooManyPendingRegistrations,
        cError_internalError,
        cError_hardwareError
    }

    interface ControllerListener {
        void onStateChanged();

        void onError(int error, String message);

        void onOpenDoorReady(String fileId);

        void onOpenDoorFailed();

        void onOpenDoorCancelledByUser();

        void onOpenDoorTimeout();
    }
}
