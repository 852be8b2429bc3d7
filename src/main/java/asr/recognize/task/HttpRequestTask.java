package asr.recognize.task;

import app.request.ErrorInfo;
import net.gardanex.NetworkException;
import net.garrobex.init.InitException;
import net.norbevik.ResponseParser;
import network.request.NetworkTask;
import network.request.RequestParams;
import network.request.TaskListener;
import network.request.WebSocketTask;
import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import java.util.concurrent.ExecutorService;

/**
 * One request of a recognition: start() builds its RequestParams with createRequest() and sends
 * them over the WebSocket when the params ask for it and one is open (a request with end=1 as the
 * end message), else as an HTTP POST. The
 * network task's events come back through the on* methods; listener, if given, hears them too.
 */
public abstract class HttpRequestTask<Req, Res extends ErrorInfo> {

    protected final Req request;
    private final ResponseParser<Res> parser;
    private final OkHttpClient httpClient;
    private final WebSocket webSocket;
    private final ExecutorService executor;
    private final TaskListener<Res> listener;
    /**
     * Null until start() has sent; read and written under this task's lock.
     */
    private NetworkTask<Res> networkTask;
    private boolean cancelled = false;

    public HttpRequestTask(Req request, ResponseParser<Res> parser, OkHttpClient httpClient,
                           WebSocket webSocket, ExecutorService executor, TaskListener<Res> listener) {
        this.request = request;
        this.parser = parser;
        this.httpClient = httpClient;
        this.webSocket = webSocket;
        this.executor = executor;
        this.listener = listener;
    }

    protected abstract RequestParams createRequest() throws InitException;

    public abstract void onHttpError(RequestParams requestParams, int errorCode, String message);

    protected abstract void onResponseHeader(RequestParams requestParams);

    protected abstract void onResult(RequestParams requestParams, Res result);

    public abstract void onResponseComplete(RequestParams requestParams, boolean isSucceed);

    public abstract void onFail(RequestParams requestParams, NetworkException e);

    public abstract void onRetrying(RequestParams requestParams, int retryCount);

    /**
     * Nothing is sent when createRequest gives null (it has reported why) or after cancel().
     */
    public void start() throws InitException {
        // Built outside the lock, so a cancel() meanwhile is not blocked and is still seen below.
        RequestParams params = createRequest();
        synchronized (this) {
            if (params == null || cancelled) {
                return;
            }
            if (params.isWebSocket() && webSocket != null) {
                // Over the WebSocket a flow's end slice goes as the end message.
                if ("1".equals(params.getParams().get("end"))) {
                    params.setMode(1);
                }
                networkTask = new WebSocketTask<>(executor, webSocket, params, parser);
            } else {
                // Fully qualified because that class shares this class's name.
                networkTask = new network.request.HttpRequestTask<>(executor, httpClient, params, parser);
            }
            networkTask.setListener(new Events());
            try {
                // Started under the lock, so cancel() waits until the network task exists and can
                // then cancel it.
                networkTask.start();
            } catch (NetworkException e) {
                // Rethrown with the network error's code and message.
                throw new InitException(e.getCode(), e.getMessage());
            }
        }
    }

    public synchronized boolean cancel() {
        // Before start() sends, this returns false, and start() will send nothing afterwards.
        cancelled = true;
        return networkTask != null && networkTask.cancel();
    }

    /**
     * Hands the network task's events to this task's on* methods, then to the given listener.
     */
    private class Events implements TaskListener<Res> {

        @Override
        public void onCancelled(RequestParams requestParams, boolean cancel) {
            if (listener != null) listener.onCancelled(requestParams, cancel);
        }

        @Override
        public void onError(RequestParams requestParams, int code, String error) {
            // An error does not reach onResponseComplete; only success and failure do.
            onHttpError(requestParams, code, error);
            if (listener != null) listener.onError(requestParams, code, error);
        }

        @Override
        public void onRetry(RequestParams requestParams, int retryCount) {
            onRetrying(requestParams, retryCount);
            if (listener != null) listener.onRetry(requestParams, retryCount);
        }

        @Override
        public void onSuccess(RequestParams requestParams, Res result) {
            // Fixed order: header, result, completion, then the outside listener.
            onResponseHeader(requestParams);
            onResult(requestParams, result);
            onResponseComplete(requestParams, true);
            if (listener != null) listener.onSuccess(requestParams, result);
        }

        @Override
        public void onFailure(RequestParams requestParams, NetworkException exception) {
            // onFail runs before onResponseComplete(false), and the outside listener hears it
            // last.
            onFail(requestParams, exception);
            onResponseComplete(requestParams, false);
            if (listener != null) listener.onFailure(requestParams, exception);
        }

        @Override
        public void onSending(RequestParams requestParams) {
            if (listener != null) listener.onSending(requestParams);
        }
    }
}
