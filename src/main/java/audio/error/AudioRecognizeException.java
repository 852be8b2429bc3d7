/*
 * Checked exception carrying an integer code and a message, taken from an ErrorCode or given
 * directly.
 */
package audio.error;

public class AudioRecognizeException extends Exception {

    private final int code;
    private final String message;

    public AudioRecognizeException(ErrorCode errorCode) {
        super();
        code = errorCode.code;
        message = errorCode.message;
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
        return String.format("AudioRecognizeException : code = %d, message = %s", code, message);
    }

    public AudioRecognizeException(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
