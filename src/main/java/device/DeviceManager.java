/*
 * Tracks activations in a map keyed by service UUID, kept in insertion order, and mirrors them
 * onto the GATT server. Every map access synchronizes on the map, while the server calls run
 * outside that lock. The active flag gates only isRoleActive: activate and registerServices set
 * it, and deactivate clears it.
 */
package device;

import app.bluetooth.BluetoothController;

import gatt.GattServerManager;
import gatt.status.InterfaceType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import state.ServiceState;

/**
 * Keeps the activations (GATT services) of the BLE roles. An activation adds its service to the
 * phone's GATT server; the server confirms it through BluetoothController.onServiceAdded. A
 * deactivation removes the service and reports it through BluetoothController.notifyDevice. The
 * services are kept while the adapter is off and added again when it comes on.
 */
public class DeviceManager {

    private final BluetoothController controller;
    private final GattServerManager gattServer;
    /**
     * Guarded by its own monitor; holds the events whose services were added or are being added
     * again.
     */
    private final Map<UUID, BleEvent> services = new LinkedHashMap<>();
    /**
     * Whether the roles may run at all; stopping the roles clears it.
     */
    private boolean active = true;

    public DeviceManager(BluetoothController controller, GattServerManager gattServer) {
        this.controller = controller;
        this.gattServer = gattServer;
    }

    /**
     * Activates: adds the service of the event to the GATT server. An activation already held for
     * the same service is replaced.
     *
     * @return false when the adapter is off or the server refuses the service.
     */
    public boolean addService(BleEvent event, boolean adapterOn) {
        // Checked first, so a refused call leaves the map and any previous activation untouched.
        if (!adapterOn || !gattServer.isOpen()) {
            return false;
        }
        BleEvent previous;
        synchronized (services) {
            // put returns the event already held for this UUID, which is replaced in the map
            // before its service is removed from the server.
            previous = services.put(event.getUuid(), event);
        }
        if (previous != null) {
            gattServer.removeService(previous);
        }
        // The state is set to Added before the server is asked, and it is not reset if the server
        // refuses.
        event.setState(ServiceState.Added);
        if (!gattServer.addService(event)) {
            synchronized (services) {
                // A refused service is dropped from the map, but a previous activation it replaced
                // stays removed.
                services.remove(event.getUuid());
            }
            return false;
        }
        return true;
    }

    /**
     * Deactivates: removes the service of the event from the GATT server and reports it removed.
     *
     * @return false when no such activation is held.
     */
    public boolean removeService(BleEvent event) {
        BleEvent held;
        synchronized (services) {
            held = services.remove(event.getUuid());
        }
        if (held == null) {
            return false;
        }
        // With the server closed, the map entry is still dropped and the removal is still
        // reported.
        if (gattServer.isOpen()) {
            gattServer.removeService(held);
        }
        held.setState(ServiceState.Disabled);
        controller.notifyDevice(held, false);
        return true;
    }

    /**
     * Drops every activation without reporting it: removes the services from the GATT server.
     */
    public void clear() {
        // A snapshot taken under the lock lets the server calls run without holding it.
        ArrayList<BleEvent> held;
        synchronized (services) {
            held = new ArrayList<>(services.values());
            services.clear();
        }
        for (BleEvent event : held) {
            if (gattServer.isOpen()) {
                gattServer.removeService(event);
            }
        }
    }

    public BleEvent getDevice(UUID serviceUuid) {
        // A null UUID returns null without taking the lock.
        if (serviceUuid == null) {
            return null;
        }
        synchronized (services) {
            return services.get(serviceUuid);
        }
    }

    /**
     * A role runs while the roles are active and it has at least one enabled service.
     */
    public boolean isRoleActive(InterfaceType role) {
        if (!active) {
            return false;
        }
        synchronized (services) {
            for (BleEvent event : services.values()) {
                // Added alone is not enough; some caller must have set the event to Enabled.
                if (event.getRole() == role && event.getState() == ServiceState.Enabled) {
                    return true;
                }
            }
        }
        return false;
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    /**
     * Adds every held service to the GATT server again, after the adapter has come on and the
     * server has been opened anew.
     */
    public void registerServices() {
        // Sets active again, so roles stopped by deactivate can run once their services are
        // enabled again.
        active = true;
        ArrayList<BleEvent> held;
        synchronized (services) {
            held = new ArrayList<>(services.values());
        }
        for (BleEvent event : held) {
            event.setState(ServiceState.Added);
            // The server's result is ignored here, so a refused service stays in the map with
            // state Added.
            gattServer.addService(event);
        }
    }
}
