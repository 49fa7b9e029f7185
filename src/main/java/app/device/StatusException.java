package app.device;

/**
 * Status exception carrying status bytes and response data of a failed command.
 */
public class StatusException extends Exception {
    /**
     * sw1 stays -1 (0xFF) for the one-byte constructors. CommandRouter turns that into the
     * three-byte reply {0x02, 0xFF, sw2} and ignores data.
     */
    private byte sw1 = -1;
    private byte sw2 = 0;
    private byte[] data;

    /**
     * Creates status exception with SW2.
     *
     * @param status SW2 response byte.
     */
    public StatusException(byte status) {
        super();
        sw2 = status;
        data = new byte[0];
    }

    /**
     * Creates status exception with SW1, SW2 and data.
     *
     * @param status1 SW1 response byte.
     * @param status2 SW2 response byte.
     * @param response response data bytes.
     */
    public StatusException(byte status1, byte status2, byte[] response) {
        super();
        sw1 = status1;
        sw2 = status2;
        // The response is copied, so later changes to the caller's array do not reach the
        // exception. A null response throws NullPointerException.
        data = response.clone();
    }

    /**
     * Creates status exception with SW2 status and exception.
     *
     * @param status SW2 response byte.
     * @param cause reason.
     */
    public StatusException(byte status, Throwable cause) {
        super(cause);
        sw2 = status;
        data = new byte[0];
    }

    /**
     * @return SW1 of the status exception.
     */
    public byte getSw1() {
        return sw1;
    }

    /**
     * @return data bytes of the status exception.
     */
    public byte[] getData() {
        // Returns a copy, so callers cannot alter the stored bytes.
        return data.clone();
    }

    /**
     * @return SW2 status of the status exception.
     */
    public byte getSw2() {
        return sw2;
    }

}
