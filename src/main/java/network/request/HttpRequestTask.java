/*
 * Runs one HTTP POST built from RequestParams on a caller-supplied executor, parses a successful
 * response with a ResponseParser, and reports each stage to an optional TaskListener. start
 * submits the task itself as a Callable, and call builds the request, executes it synchronously
 * and routes the outcome to notifySucceed, notifyError, notifyFailed or retry. The state field
 * gates call so that it only runs from WAITING or RETRY, and retry re-enters call on the same
 * thread. cancel sets the cancelled flag and aborts both the OkHttp call and the Future.
 */
package network.request;

import app.log.LogUtil;
import app.request.ErrorInfo;
import net.gardanex.ErrorCode;
import net.gardanex.NetworkException;
import net.norbevik.ResponseParser;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class HttpRequestTask<T extends ErrorInfo> implements NetworkTask, Callable<T> {
    private final Logger logger = LoggerFactory.getLogger(HttpRequestTask.class);
    private final ResponseParser<T> responseParser;
    private final OkHttpClient client;
    private final ExecutorService executor;
    private Future<T> future;
    /**
     * Set once by cancel; after HTTP errors and IOExceptions it stops call from retrying.
     */
    private boolean cancelled = false;
    private TaskState state;
    private Call httpCall;
    private TaskListener listener;
    /**
     * Number of retries already made; retry lets it reach 2, so one task makes at most three
     * attempts.
     */
    private int retryCount = 0;
    private final RequestParams request;
    /**
     * Stored at the end of call; a non-null value also stops retry from sending again.
     */
    private T result;

    public HttpRequestTask(ExecutorService executor, OkHttpClient client,
                           RequestParams requestParams, ResponseParser<T> responseParser) {
        this.executor = executor;
        this.client = client;
        this.request = requestParams;
        this.responseParser = responseParser;
        this.state = TaskState.WAITING;
    }

    private void notifyCancel(boolean cancelStatus) {
        this.state = TaskState.CANCEL;
        if (listener != null) {
            listener.onCancelled(request, cancelStatus);
        }
    }

    private void notifyFailed(NetworkException exception) {
        this.state = TaskState.FAILED;
        if (listener != null) {
            listener.onFailure(request, exception);
        }
    }

    /**
     * Used for a non-2xx status; it marks the task FAILED just before retry may move it to RETRY.
     */
    private void notifyError(int code, String message) {
        this.state = TaskState.FAILED;
        if (listener != null) {
            listener.onError(request, code, message);
        }
    }

    private void notifySucceed(T result) {
        LogUtil.debugArgs(logger, "handle on response in network task.");
        this.state = TaskState.SUCCEED;
        if (listener != null) {
            listener.onSuccess(request, result);
        }
    }

    /**
     * Example: every attempt times out. retryCount goes 0 to 1, then 1 to 2, with onRetry reported
     * and call run again each time; on the third failure 2 < 2 is false, so notifyFailed reports
     * the last exception.
     */
    private void retry(NetworkException exception) {
        LogUtil.info(logger, "handle on retry. times = " + retryCount);
        if (this.state != TaskState.RETRY) {
            this.state = TaskState.RETRY;
        }
        //未超过重试次数且尚无结果时重新发送请求
        if (retryCount < 2 && result == null) {
            ++retryCount;
            if (this.listener != null) {
                this.listener.onRetry(request, retryCount);
            }
            // Re-enters call on the current thread; the RETRY state set above lets it pass the
            // state gate, and its return value is discarded.
            call();
        } else {
            notifyFailed(exception);
        }
    }

    private void notifySending() {
        this.state = TaskState.SENDING;
        if (listener != null) {
            listener.onSending(request);
        }
    }

    @Override
    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    public T start() throws NetworkException {
        // The Future is kept only so cancel can interrupt the running task.
        this.future = executor.submit(this);
        return result;
    }

    @Override
    public T call() {
        T response = null;
        // SENDING, SUCCEED, FAILED and CANCEL return null here without sending anything.
        if (!(TaskState.WAITING == state || TaskState.RETRY == state)) {
            LogUtil.debugArgs(logger, "the network task has been executed or is not retrying..");
            return null;
        }
        // onSending fires only on the first attempt, so retries are not reported as new sends.
        if (TaskState.WAITING == state) {
            notifySending();
        }
        // Each attempt rebuilds the request from RequestParams, so changes made between retries
        // are picked up.
        String url = request.buildUrl();
        LogUtil.debugArgs(logger, url);
        Headers headers = Headers.of(request.getHeaders());
        LogUtil.debugArgs(logger, headers.toString());
        RequestBody requestBody = request.getBody();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.headers(headers);
        builder.post(requestBody);
        Request httpRequest = builder.build();
        LogUtil.info(logger, "prepare send a http request.");
        Response httpResponse = null;
        try {
            httpCall = client.newCall(httpRequest);
            httpResponse = httpCall.execute();
            if (httpResponse == null) {
                LogUtil.warn(logger, "the server response is null.");
                retry(new NetworkException(ErrorCode.SERVER_RESPONSE_IS_NULL));
                return null;
            } else if (!httpResponse.isSuccessful()) {
                LogUtil.error(logger, "HTTP code is error, code=" + httpResponse.code()
                        + ", message=" + httpResponse.message());
                // onError fires on every failed attempt, before the retry decision.
                notifyError(httpResponse.code(), httpResponse.message());
                // After cancel an HTTP error is not retried; control falls through and result is
                // set to null.
                if (!cancelled) {
                    retry(new NetworkException(httpResponse.code(), httpResponse.message()));
                    return null;
                }
            } else {
                LogUtil.debugArgs(logger, "http response is success..");
                try {
                    // Parser failures go straight to FAILED without a retry.
                    response = responseParser.parse(httpResponse);
                } catch (NetworkException e) {
                    LogUtil.warn(logger, "transfer http response to aai result failed..");
                    notifyFailed(e);
                    return null;
                }
                notifySucceed(response);
            }
        } catch (IOException e) {
            if (!cancelled) {
                e.printStackTrace();
                LogUtil.warn(logger, "task execute with exception, the network task is retry.." + e.toString());
                // Timeouts, refused connections and other I/O errors get distinct ErrorCode values
                // but share the same retry path.
                if (e instanceof SocketTimeoutException) {
                    retry(new NetworkException(ErrorCode.SERVER_CONNECT_TIME_OUT.getCode(), e.getMessage()));
                } else if (e instanceof ConnectException) {
                    retry(new NetworkException(ErrorCode.SERVER_CONNECT_ERROR.getCode(), e.getMessage()));
                } else {
                    retry(new NetworkException(ErrorCode.SERVER_CONNECT_FAILED.getCode(), e.getMessage()));
                }
                return null;
            }
        } finally {
            // Because retry runs inside the try, an attempt's response is closed only after its
            // nested retries return.
            if (httpResponse != null) {
                if (httpResponse.body() != null) {
                    httpResponse.body().close();
                }
                httpResponse.close();
            }
        }
        result = response;
        return response;

    }

    @Override
    public boolean cancel() {
        if (cancelled) {
            LogUtil.warn(logger, "the network task has been cancelled before..");
            return false;
        }
        this.cancelled = true;
        boolean cancelStatus = false;
        // The flag is set first so the IOException thrown by a blocked execute on cancel is not
        // retried.
        if (httpCall != null) {
            httpCall.cancel();
        }
        // This returns false if start was never called or the task already finished, and that
        // value goes to the listener and the caller.
        if (future != null) {
            cancelStatus = future.cancel(true);
        }
        notifyCancel(cancelStatus);
        if (future != null && future.isCancelled()) {
            LogUtil.debugArgs(logger, "the network cancelled success..");
        } else {
            LogUtil.debugArgs(logger, "the network cancelled failed..");
        }
        return cancelStatus;
    }

    /**
     * The code and description passed in are not stored; only constant identity is compared.
     */
    enum TaskState {
        WAITING(0, "waiting"),
        SENDING(1, "sending"),
        SUCCEED(2, "succeed"),
        CANCEL(3, "cancel"),
        RETRY(4, "retry"),
        FAILED(5, "failed");

        TaskState(int code, String desc) {
        }
    }
}
