/*
 * Turns an OkHttp response into an ErrorInfo subtype, or throws NetworkException.
 */
package net.norbevik;

import app.request.ErrorInfo;
import net.gardanex.NetworkException;
import okhttp3.Response;

public interface ResponseParser<T extends ErrorInfo> {
    T parse(Response response) throws NetworkException;
}
