package net.garrobex.model;

/**
 * Connection timeouts in milliseconds. Reads and writes share getTimeout(), the read timeout.
 */
public class AuthInfo {
    private final int connectTimeout;
    private final int readTimeout;
    private final int writeTimeout;

    /**
     * Values are in milliseconds and are not checked, so zero or negative values pass through as
     * given.
     */
    public AuthInfo(int connectTimeout, int readTimeout, int writeTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getTimeout() {
        return readTimeout;
    }
}
