/*
 * Exception that carries a numeric code and its own message, built either from an ErrorCode or
 * from raw values.
 */
package net.gardanex;

public class NetworkException extends Exception {

    private final int code;
    private final String message;

    public NetworkException(ErrorCode code) {
        // Code and message are copied here, so a later ErrorCode.setMessage leaves this exception
        // unchanged.
        this.code = code.code;
        this.message = code.message;
    }

    public NetworkException(int code, String message) {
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

    @Override
    public String toString() {
        return String.format("NetworkException : code = %d, message = %s", this.code, this.message);
    }
}
