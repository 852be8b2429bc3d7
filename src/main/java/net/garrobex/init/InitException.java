package net.garrobex.init;

/**
 * Carries a numeric code and message, normally taken from an InitErrorCode.
 */
public class InitException extends Exception {
    private final int code;
    /**
     * super() gets no message, so getMessage is overridden to return this field.
     */
    private final String message;

    public InitException(InitErrorCode errorCode) {
        this(errorCode.code, errorCode.message);
    }

    public InitException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
