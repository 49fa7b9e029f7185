/*
 * Callback contract keyed by LibSource rather than interface type, reporting received and sent
 * data, interface activation, library state changes and peer loss.
 */
package gatt.status;

import java.util.UUID;

public interface ConnectionListener {
    void onDataReceived(LibSource libSource, long id, AddressingMode addressingMode, byte[] data, UUID uuid);

    void onDataSent(LibSource libSource, long id, AddressingMode addressingMode, byte[] data, UUID uuid);

    void onInterfaceDeactivated(LibSource libSource, long id, AddressingMode addressingMode);

    void onInterfaceActivated(LibSource libSource, long id, AddressingMode addressingMode);

    void onLibStateChanged(LibSource libSource, LibState libState);

    void onPeerDisconnected(LibSource libSource, UUID uuid);

    /**
     * Unlike the other callbacks it returns a value, a boolean decision for the given id, mode and
     * peer.
     */
    boolean onAuthorize(LibSource libSource, long id, AddressingMode addressingMode, UUID uuid);
}
