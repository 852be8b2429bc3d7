package net.garrobex.init;

/**
 * Codes of failures while the recognizer is set up.
 */
public enum InitErrorCode {
    /**
     * The code and message reach callers through InitException.
     */
    OK_HTTP_CLIENT_INIT_FAILED(-100, "ok http client init failed");

    final int code;
    final String message;

    InitErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
