/*
 * Callback contract for HCE service events: busy, enabled and disabled states, service init and
 * removal, commands sent and responses received, plus errors and status changes given as types
 * from the common package. Service-level calls carry the service id and its AddressingMode; data
 * calls add the payload and a UUID.
 */
package hce;

import common.HceError;
import common.HceStatus;
import gatt.status.AddressingMode;

import java.util.UUID;

public interface HceListener {
    void onBusy(long id, AddressingMode addressingMode);

    void onCommandSent(long id, AddressingMode addressingMode, byte[] data, UUID uuid);

    void onDisabled(long id, AddressingMode addressingMode);

    void onEnabled(long id, AddressingMode addressingMode);

    void onError(HceError error);

    void onResponseReceived(long id, AddressingMode addressingMode, byte[] data, UUID uuid);

    void onServiceDisabled(UUID uuid);

    void onServiceInit(long id, AddressingMode addressingMode);

    void onServiceRemoved(long id, AddressingMode addressingMode, UUID uuid);

    void onStateChanged(HceStatus status);
}
