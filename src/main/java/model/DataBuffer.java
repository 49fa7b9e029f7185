/*
 * Holds the values of one received advertisement: its mode, payload bytes, RSSI, TX power, time,
 * UUID and the device that sent it.
 */
package model;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * A reader-found report: one advertisement of a reader seen over BLE.
 */
public class DataBuffer {

    public enum PacketMode {
        CONNECTABLE,
        SLEEP
    }

    private final PacketMode mode;
    /**
     * The array is kept as passed and returned as is, without a copy.
     */
    private final byte[] payload;
    private final int rssi;
    private final int txPower;
    private final long timestamp;
    private final UUID uuid;
    private final BluetoothDevice target;

    public DataBuffer(PacketMode mode, byte[] payload, int rssi, int txPower, long timestamp, UUID uuid,
                      BluetoothDevice target) {
        this.mode = mode;
        this.payload = payload;
        this.rssi = rssi;
        this.txPower = txPower;
        this.timestamp = timestamp;
        this.uuid = uuid;
        this.target = target;
    }

    public PacketMode getMode() {
        return mode;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public UUID getUuid() {
        return uuid;
    }

    public BluetoothDevice getTarget() {
        return target;
    }
}
