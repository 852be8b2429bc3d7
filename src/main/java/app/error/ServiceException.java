/*
 * Checked exception for service and network failures, built from a raw code and text or from an
 * HttpError; NETWORK_CONNECT_FAILED prints as "code=4003, message=network connect failed".
 */
package app.error;

public class ServiceException extends Exception  {
    private final int code;
    private final String message;

    /**
     * The inherited getMessage() stays null, and only toString shows these values.
     */
    public ServiceException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("code=");
        buffer.append(code);
        buffer.append(", message=");
        buffer.append(message);
        return buffer.toString();
    }

    public ServiceException(HttpError error){
        this(error.code, error.message);
    }
}
