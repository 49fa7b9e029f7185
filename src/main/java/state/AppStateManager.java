/*
 * A process-wide singleton that wraps the one LockController and fans its events out to any number
 * of screens. The first get call builds the manager from the application context; later calls
 * return that same manager. The constructor registers the manager as the controller's only
 * listener. dispatch delivers each event to a snapshot of the listener list on the main thread. A
 * screen adds itself with register or addListener and must remove itself again; the list keeps
 * strong references.
 */
package state;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.model2.DoorAccessSdk;
import app.model2.LockController;

import com.obvavex.roomkeychain.R;

/**
 * Holds the app's one lock controller, created with the application context and the licence code
 * of the licence_code setting. It is the controller's single listener and hands every event to
 * the screens registered with it, on the main thread. The screens' calls are passed to the
 * controller method that does what the call names.
 */
public class AppStateManager implements LockController.ControllerListener {

    /**
     * Assigned only inside the synchronized get; getInstance returns null until get has run once.
     */
    private static AppStateManager instance;

    private final LockController controller;
    /**
     * Guarded by the manager's own lock: add, remove and the snapshot in dispatch all synchronize
     * on this.
     */
    private final List<LockController.ControllerListener> listeners = new ArrayList<>();
    /**
     * Bound to the main looper, so posted deliveries always run on the main thread, whichever
     * thread the controller calls from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The manager passes itself to setListener, so the controller has exactly one listener and
     * screens register here.
     */
    private AppStateManager(Context context) {
        controller = DoorAccessSdk.create(context);
        controller.setLicenceCode(context.getString(R.string.licence_code));
        controller.setListener(this);
    }

    /**
     * Synchronized on the class, so two first calls from different threads still create a single
     * manager; after that the context argument is ignored.
     */
    public static synchronized AppStateManager get(Context context) {
        if (instance == null) {
            instance = new AppStateManager(context.getApplicationContext());
        }
        return instance;
    }

    public static AppStateManager getInstance() {
        return instance;
    }

    /**
     * Creates the manager if needed, so the returned controller always already has its licence
     * code and listener set.
     */
    public static LockController getController(Context context) {
        return get(context).controller;
    }

    public int getState() {
        return controller.getState();
    }

    public void start() {
        controller.start();
    }

    /**
     * Begins the phone registration.
     */
    public void startRegistration() {
        controller.startRegistration();
    }

    /**
     * The controller stores the number and asks the server for an SMS code.
     */
    public void setPhoneNumber(String phoneNumber) {
        controller.setPhoneNumber(phoneNumber);
    }

    /**
     * The controller registers with the SMS code.
     */
    public void verifySmsCode(String smsCode) {
        controller.verifySmsCode(smsCode);
    }

    /**
     * The controller logs the phone out.
     */
    public void logout() {
        controller.logout();
    }

    public void register(LockController.ControllerListener listener) {
        addListener(listener);
    }

    public void unregister(LockController.ControllerListener listener) {
        removeListener(listener);
    }

    /**
     * Duplicates are dropped: adding the same listener twice still gives one delivery per event.
     */
    public synchronized void addListener(LockController.ControllerListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * Removing a listener that is not registered changes nothing.
     */
    public synchronized void removeListener(LockController.ControllerListener listener) {
        listeners.remove(listener);
    }

    private interface Event {
        void deliver(LockController.ControllerListener listener);
    }

    /**
     * Runs at once on the main thread, otherwise posts to it. Listeners registered at delivery
     * time get the event.
     */
    private void dispatch(Event event) {
        // The copy is taken when the runnable runs, not when the event is posted. A listener
        // removed in between misses the event, and listeners that add or remove themselves during
        // delivery never disturb the loop.
        Runnable delivery = () -> {
            List<LockController.ControllerListener> current;
            synchronized (this) {
                current = new ArrayList<>(listeners);
            }
            for (LockController.ControllerListener listener : current) {
                event.deliver(listener);
            }
        };
        // On the main thread the delivery runs synchronously, so listeners have seen the event
        // before the controller's call returns; from other threads it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) delivery.run();
        else mainHandler.post(delivery);
    }

    @Override
    public void onStateChanged() {
        dispatch(LockController.ControllerListener::onStateChanged);
    }

    @Override
    public void onError(int error, String message) {
        // The lambda captures error and message, so the queued delivery carries the values from
        // the time of the call.
        dispatch(listener -> listener.onError(error, message));
    }

    @Override
    public void onOpenDoorReady(String fileId) {
        dispatch(listener -> listener.onOpenDoorReady(fileId));
    }

    @Override
    public void onOpenDoorFailed() {
        dispatch(LockController.ControllerListener::onOpenDoorFailed);
    }

    @Override
    public void onOpenDoorCancelledByUser() {
        dispatch(LockController.ControllerListener::onOpenDoorCancelledByUser);
    }

    @Override
    public void onOpenDoorTimeout() {
        dispatch(LockController.ControllerListener::onOpenDoorTimeout);
    }
}
