/*
 * Fixed list of network and HTTP failures with codes 4000 to 4004. ServiceException(HttpError)
 * reads the package-private code and message fields directly.
 */
package app.error;

public   enum HttpError {
	HTTP_BODY_READ_ERROR(4000,"read http body error"),
	HTTP_BODY_PARA_NOT_EXIST(4001,"http body para not exist"),
	HTTP_RESPONSE_FAILED(4002,"http response failed"),
	NETWORK_CONNECT_FAILED(4003,"network connect failed"),
    RETRY_VOICE_FLOW_TOO_MUCH(4004,"retry voice flow too much");
	final int code;
	final String message;
    HttpError(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
