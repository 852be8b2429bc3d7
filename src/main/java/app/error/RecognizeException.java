/*
 * Checked exception that carries an error code and its text; toString renders both, so
 * REQUEST_PARA_ERROR gives "code=-203, message=request para error".
 */
package app.error;

public class RecognizeException extends Exception  {
    private int code;
    private String message;

    /**
     * Exception's constructor receives nothing, so the inherited getMessage() returns null and the
     * details show only through toString.
     */
    public RecognizeException(int code, String message) {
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

    public RecognizeException(RecognizeError error){
        this(error.code,error.message);
    }
}
