/*
 * Drives one WebSocket recognition session. Calls arrive from OkHttp's threads and from the thread
 * stop() starts, so pendingEnds is atomic and the closed flag is set under the object's lock.
 * start must be called before stop, because close reports the request start stored. close and fail
 * share that flag, so a session ends with at most one of onText or onFailure.
 */
package net.garrobex;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.cloud.qcloudasrsdk.common.ServerTimeOffset;

import app.error.HttpError;
import app.error.ServiceException;
import app.listener.ResultListener;
import app.log.LogUtil;
import app.request.RecognizeRequest;
import app.request.ResultInfo;
import asr.listener.Request;
import asr.recognize.task.AudioRecognizeTask;
import audio.token.TokenGenerator;
import auth.sign.Signer;
import net.garrobex.model.ClientConfig;
import net.garrobex.model.DeviceInfo;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import sdk.speech.asr.net.signature.SignatureBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The WebSocket session of one recognition. start() opens a socket signed like the slice requests
 * and hands it to the task, which sends each slice's audio as a binary frame and each flow's end
 * as the text {"type": "end"}. The server answers every end with the flow's sentence (slice_type
 * 2), and may send partial text before. stop() closes the socket once the ends sent so far are
 * answered (or after the timeout), and then reports the whole text.
 */
public class WssTask {
    private static final Logger LOG = LoggerFactory.getLogger(WssTask.class);

    private final ClientConfig settings;
    private final OkHttpClient httpClient;
    private final DeviceInfo serverConfig;
    private final AudioRecognizeTask task;
    private final ResultListener resultListener;
    private final Signer credentials;

    /**
     * Null until start; every report to resultListener passes it back.
     */
    private RecognizeRequest request;
    /**
     * Stays null if the socket never opened, in which case close has nothing to close.
     */
    private WebSocket webSocket;
    /**
     * Flow ends sent minus sentences received; for example, two ends sent and one slice_type 2
     * reply leaves 1, so stop keeps waiting.
     */
    private final AtomicInteger pendingEnds = new AtomicInteger();
    /**
     * Holds only final sentences, in arrival order; partial text is not kept.
     */
    private final StringBuilder text = new StringBuilder();
    private volatile boolean closed = false;

    public WssTask(Context context, ClientConfig settings, OkHttpClient httpClient, DeviceInfo serverConfig,
                   AudioRecognizeTask task, Request asrRequest, ResultListener resultListener, Signer credentials) {
        this.settings = settings;
        this.httpClient = httpClient;
        this.serverConfig = serverConfig;
        this.task = task;
        this.resultListener = resultListener;
        this.credentials = credentials;
    }

    public void start(RecognizeRequest request) {
        this.request = request;
        // A TreeMap keeps the keys sorted, so the query is built in alphabetical key order.
        Map<String, String> params = new TreeMap<>();
        params.put("secretid", settings.getSecretId());
        params.put("projectid", String.valueOf(settings.getProjectId()));
        params.put("timestamp", String.valueOf(request.getTimestampSeconds()));
        // Seconds one hour ahead, corrected by the server time offset; for example, now at 1000 s
        // with offset 5 gives 4605.
        params.put("expired", String.valueOf(System.currentTimeMillis() / 1000 + 60 * 60 + ServerTimeOffset.getInstance().getOffset()));
        params.put("nonce", String.valueOf(request.getNonce()));
        params.put("voice_id", TokenGenerator.generateToken(System.currentTimeMillis()));
        // The engine parameter is sent only when the request names a model.
        if (request.getEngineModel() != null) {
            params.put("engine_model_type", request.getEngineModel().getModelName());
        }
        String query = SignatureBuilder.build(params);
        String signature;
        try {
            // The signature is URL-encoded because it is appended to the URL as a query value.
            signature = URLEncoder.encode(credentials.sign(query), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            signature = "";
        }
        // A system property can replace the endpoint; the app id always follows it as the last
        // path segment.
        String url = System.getProperty("qcloud.asr.realtime.wss.url", "wss://asr.cloud.tencent.com/asr/v1/")
                + settings.getAppId() + "?" + query + "&signature=" + signature;
        LogUtil.warn(LOG, "open websocket " + url);
        // Opening is asynchronous, so the task receives the socket only later, in onOpen.
        httpClient.newWebSocket(new okhttp3.Request.Builder().url(url).build(), new Listener());
    }

    public void stop() {
        new Thread(() -> {
            // The timeout is compared with currentTimeMillis, so it is taken in milliseconds.
            long deadline = System.currentTimeMillis() + serverConfig.getTimeout();
            try {
                // The task sends the last flow's end after recording stops: give it time to go out.
                Thread.sleep(300);
                // Polls every 50 ms until every sent end is answered or the deadline passes.
                while (pendingEnds.get() > 0 && System.currentTimeMillis() < deadline) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException ignored) {
            }
            // An interrupt skips the rest of the wait and closes at once.
            close();
        }, "asr-wss-stop").start();
    }

    /**
     * Synchronized so it and fail cannot both pass the closed check.
     */
    private synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (webSocket != null) {
            // 1000 is the WebSocket normal-closure code.
            webSocket.close(1000, null);
        }
        // Frames get no reply of their own, so the task ends with the session.
        task.cancel();
        // Reports whatever sentences arrived before this point, possibly "".
        resultListener.onText(request, text.toString());
    }

    private void fail(ServiceException e) {
        // The lock covers only the flag, so the listener is called without holding it.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        task.cancel();
        resultListener.onFailure(request, null, e);
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            webSocket = socket;
            // The task gets the counting wrapper, so every end it sends is tracked.
            task.setWebSocket(new CountingSocket(socket));
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
            try {
                JSONObject obj = new JSONObject(message);
                int code = obj.getInt("code");
                // A nonzero code closes the socket and ends the session with the server's code and
                // message.
                if (code != 0) {
                    socket.close(1000, null);
                    fail(new ServiceException(code, obj.getString("message")));
                    return;
                }
                JSONArray list = obj.optJSONArray("result_list");
                // Replies without results are skipped.
                if (list == null || list.length() == 0) {
                    return;
                }
                // Only the first result item is read.
                JSONObject result = list.getJSONObject(0);
                // A missing slice_type reads as -1 and is treated as partial text.
                int sliceType = result.optInt("slice_type", -1);
                int index = result.optInt("index", 0);
                String voiceText = result.optString("voice_text_str", "");
                ResultInfo info = new ResultInfo(obj.optString("voice_id"), obj.optInt("seq", -1), voiceText, code,
                        obj.getString("message"), "", TextUtils.isEmpty(voiceText), sliceType, index);
                if (sliceType == 2) {
                    text.append(voiceText);
                    resultListener.onEnd(request, info, index);
                    // Decremented after onEnd, so stop cannot close before this sentence is
                    // reported.
                    pendingEnds.decrementAndGet();
                } else if (!TextUtils.isEmpty(voiceText)) {
                    resultListener.onPartialResult(request, info, index);
                }
            } catch (JSONException e) {
                // A message that is not JSON, or that lacks code or message, is only logged and
                // dropped.
                LogUtil.warn(LOG, "unreadable message " + message);
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            LogUtil.warn(LOG, "websocket failed: " + t);
            // Every transport failure is reported as NETWORK_CONNECT_FAILED; the cause is only
            // logged.
            fail(new ServiceException(HttpError.NETWORK_CONNECT_FAILED));
        }
    }

    /**
     * The socket as the task sees it: counts the flow ends sent, so stop() knows what to wait for.
     */
    private class CountingSocket implements WebSocket {
        private final WebSocket socket;

        CountingSocket(WebSocket socket) {
            this.socket = socket;
        }

        @Override
        public okhttp3.Request request() {
            return socket.request();
        }

        @Override
        public long queueSize() {
            return socket.queueSize();
        }

        @Override
        public boolean send(String message) {
            // Every text frame counts, and the count rises before sending, whatever send returns.
            pendingEnds.incrementAndGet();
            return socket.send(message);
        }

        @Override
        public boolean send(ByteString bytes) {
            // Audio frames pass through uncounted.
            return socket.send(bytes);
        }

        @Override
        public boolean close(int code, String reason) {
            return socket.close(code, reason);
        }

        @Override
        public void cancel() {
            socket.cancel();
        }
    }
}
