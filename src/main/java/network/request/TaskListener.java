/*
 * Callbacks for each stage of a request task, each receiving the RequestParams involved;
 * HttpRequestTask calls them as its state changes.
 */
package network.request;

import app.request.ErrorInfo;
import net.gardanex.NetworkException;

//网络请求不同状态的回调
public interface TaskListener<T extends ErrorInfo> {

    void onCancelled(RequestParams requestParams, boolean cancel);

    void onError(RequestParams requestParams, int code, String error);

    void onRetry(RequestParams requestParams, int retryCount);

    void onSuccess(RequestParams requestParams, T result);

    void onFailure(RequestParams requestParams, NetworkException exception);

    void onSending(RequestParams requestParams);
}
