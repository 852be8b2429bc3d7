/*
 * Enumerates network failure kinds, each pairing a negative numeric code with a default message
 * that NetworkException reads when built from a constant.
 */
package net.gardanex;

public enum ErrorCode {
    REQUEST_PARA_ERROR(-300, "request para error"),
    SERVER_CONNECT_FAILED(-301, "server connect failed"),
    HTTP_BODY_READ_ERROR(-302, "http body read error"),
    SERVER_CONNECT_TIME_OUT(-304, "server connect time out"),
    SERVER_CONNECT_ERROR(-305, "server connect error"),
    SERVER_RESPONSE_IS_NULL(-306, "server response is null"),
    HTTP_BODY_PARA_NOT_EXIST(-303, "http body para not exist"),

    ;

    int code;
    String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Changes the message on the shared enum constant, so every later exception built from it
     * carries the new text.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
