package app.sdkstatus;

import app.neon.model.AdvertisingConfig;
import app.neon.model.PowerMode;

import model.DataBuffer;

import java.util.UUID;

/**
 * Turns a reader-found report into the public AdvertisingConfig and back. The public form cannot
 * carry the reader's Bluetooth device, so it keeps the report it was made from, and only such a
 * form parses back.
 */
public abstract class ReportParser {

    /**
     * @return null for a missing report or one without payload
     */
    public static AdvertisingConfig parse(DataBuffer report) {
        if (report == null || report.getPayload() == null) {
            return null;
        }
        return new ReaderReport(report);
    }

    /**
     * @return null when the config was not made by this parser
     */
    public static DataBuffer parse(AdvertisingConfig config) {
        if (!(config instanceof ReaderReport)) {
            return null;
        }
        return ((ReaderReport) config).report;
    }

    private static class ReaderReport implements AdvertisingConfig {

        private final DataBuffer report;

        ReaderReport(DataBuffer report) {
            this.report = report;
        }

        @Override
        public boolean isConnectable() {
            return report.getMode() == DataBuffer.PacketMode.CONNECTABLE;
        }

        @Override
        public byte[] getPayload() {
            return report.getPayload();
        }

        @Override
        public UUID getUuid() {
            return report.getUuid();
        }

        @Override
        public int getRssi() {
            return report.getRssi();
        }

        @Override
        public int getTxPower() {
            return report.getTxPower();
        }

        @Override
        public PowerMode getMode() {
            return report.getMode() == DataBuffer.PacketMode.SLEEP ? PowerMode.SLEEP : PowerMode.CONNECTABLE;
        }

        @Override
        public long getTimestamp() {
            return report.getTimestamp();
        }
    }
}
