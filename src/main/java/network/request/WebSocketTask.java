/*
 * Sends one message over an already open OkHttp WebSocket on an executor thread: either the
 * request's raw bytes or, in mode 1, a JSON end marker. It keeps no result, and the listener,
 * parser and cancellation are not used.
 */
package network.request;

import app.log.LogUtil;
import app.request.ErrorInfo;
import net.gardanex.NetworkException;
import net.norbevik.ResponseParser;

import okhttp3.WebSocket;

import okio.ByteString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class WebSocketTask<T extends ErrorInfo> implements NetworkTask, Callable<T> {
    private final Logger logger = LoggerFactory.getLogger(WebSocketTask.class);
    private final ExecutorService executor;
    private WebSocket webSocket;
    private final RequestParams request;

    public WebSocketTask(ExecutorService executor, WebSocket webSocket,
                         RequestParams request, ResponseParser<T> responseParser) {
        this.executor = executor;
        this.webSocket = webSocket;
        this.request = request;
    }

    @Override
    public void setListener(TaskListener listener) {

    }

    @Override
    public Object start() throws NetworkException {

        // The Future is discarded, so a submitted send cannot be cancelled later.
        executor.submit(this);
        return null;
    }

    @Override
    public boolean cancel() {
        return false;
    }

    @Override
    public T call() throws Exception {
        LogUtil.debugArgs(this.logger, "wss request start");
        if (webSocket != null) {
            byte[] data = request.getData();
            ByteString byteString = ByteString.of(data);
            // Mode 1 sends a text frame signalling the end of the stream; any other mode sends the
            // bytes as a binary frame.
            if (request.getMode() == 1) {
                webSocket.send("{\"type\": \"end\"}");
            } else {
                webSocket.send(byteString);
            }
            LogUtil.debugArgs(this.logger, "websocket send data ..." + data.length);
        } else {
            // With no socket, nothing is sent and the data is dropped.
            LogUtil.debugArgs(this.logger, "websocket is connectiong...");
        }
        return null;
    }
}
