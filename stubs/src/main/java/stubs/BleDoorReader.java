/*
 * advertise builds the advertising record byte by byte and passes the scan result straight to
 * every callback of the scanner shadow. transmit plays the connected side against the phone's GATT
 * server callback: it sends an MTU change, writes the frame once, then reads at growing offsets.
 * Each last response part is appended until a part shorter than MTU - 1 or no response ends the
 * answer, so a 400-byte answer arrives as 184, 184 and 32 bytes.
 */
package stubs;

/*
 * Stands in for a door reader reached over Bluetooth LE: it advertises the readers' service 0xFD17
 * with its manufacturer data into the phone's scan (Robolectric's scanner shadow), accepts the
 * connection the phone opens to it or connects itself, and exchanges command frames with the
 * phone's GATT server: it writes a command to the service's write characteristic and reads the
 * answer from its read characteristic in MTU-sized parts.
 */

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

public class BleDoorReader extends DoorReaderStandIn {

    /** Company id under which the reader's manufacturer data is advertised. */
    private static final int COMPANY_ID = 0x0A5B;
    private static final int SERVICE_SHORT_UUID = 0xFD17;
    private static final UUID WRITE_CHARACTERISTIC = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    private static final UUID READ_CHARACTERISTIC = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
    /** ATT MTU the reader negotiates. */
    private static final int MTU = 185;

    private final BluetoothDevice device;
    private final long projectId;
    private int requestId;

    /**
     * @param address the reader's Bluetooth address.
     * @param projectId the project the reader belongs to; it talks to the phone's service for it.
     */
    public BleDoorReader(String address, long projectId) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.projectId = projectId;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Advertises once: a connectable advertisement with the readers' service and the manufacturer
     * data [00][tag 00: mode (0 connectable, 1 sleep)][tag 01: payload]. The reader is in range
     * from now on, so a connection the phone opens comes up.
     */
    public void advertise(int mode, byte[] payload, int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        record.write(new byte[]{0x03, 0x03, (byte) SERVICE_SHORT_UUID, (byte) (SERVICE_SHORT_UUID >> 8)}, 0, 4);
        byte[] manufacturer = new byte[6 + payload.length];
        manufacturer[0] = 0x00;
        manufacturer[1] = 0x00;
        manufacturer[2] = 0x01;
        manufacturer[3] = (byte) mode;
        manufacturer[4] = 0x01;
        manufacturer[5] = (byte) payload.length;
        System.arraycopy(payload, 0, manufacturer, 6, payload.length);
        record.write(manufacturer.length + 3);
        record.write(0xFF);
        record.write(COMPANY_ID & 0xFF);
        record.write(COMPANY_ID >> 8);
        record.write(manufacturer, 0, manufacturer.length);
        record.write(new byte[]{0x02, 0x0A, 0x00}, 0, 3);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowGattServerLink.setInRange(device, true);
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Connects to the phone's GATT server itself (the phone advertising as peripheral).
     */
    public void connect() {
        ShadowGattServerLink.setInRange(device, true);
        ShadowGattServerLink.current().notifyConnection(device);
    }

    /**
     * Leaves: the link drops.
     */
    public void disconnect() {
        ShadowGattServerLink.setInRange(device, false);
        ShadowGattServerLink.current().notifyDisconnection(device);
    }

    @Override
    protected byte[] transmit(byte[] frame) {
        ShadowGattServerLink link = ShadowGattServerLink.current();
        BluetoothGattServerCallback server = link.getGattServerCallback();
        BluetoothGattService service = findService(link.getServer().getServices());
        server.onMtuChanged(device, MTU);
        server.onCharacteristicWriteRequest(device, ++requestId, service.getCharacteristic(WRITE_CHARACTERISTIC),
                false, true, 0, frame);
        BluetoothGattCharacteristic read = service.getCharacteristic(READ_CHARACTERISTIC);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        while (true) {
            link.clearResponses();
            server.onCharacteristicReadRequest(device, ++requestId, answer.size(), read);
            List<byte[]> responses = link.getResponses();
            byte[] part = responses.isEmpty() ? null : responses.get(responses.size() - 1);
            if (part == null) {
                return answer.toByteArray();
            }
            answer.write(part, 0, part.length);
            if (part.length < MTU - 1) {
                return answer.toByteArray();
            }
        }
    }

    /**
     * The phone's service for the reader's project: the readers' service UUIDs begin with fd17 and
     * end with the project id.
     */
    private BluetoothGattService findService(List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
            UUID uuid = service.getUuid();
            if ((uuid.getMostSignificantBits() >>> 32) == 0xFD170000L && uuid.getLeastSignificantBits() == projectId) {
                return service;
            }
        }
        throw new IllegalStateException("The phone offers no service for project " + projectId);
    }
}
