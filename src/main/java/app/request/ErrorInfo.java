/*
 * Immutable pair of a result code and its message; ResultInfo extends it to add recognition
 * fields.
 */
package app.request;

public class ErrorInfo {
	protected final int code ;
	protected final String message;


	public ErrorInfo(int code, String message) {
		super();
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}



}
