/*
 * Runs speech recognition requests. recognize checks the request and VAD settings, builds a
 * low-level Request through RequestBuilder, and wraps it in an AudioRecognizeTask that runs on a
 * fixed thread pool. The task stays in a synchronized list until its callback reports success,
 * error, or a finished start or stop. Every instance shares one static OkHttpClient, built during
 * the first construction from that instance's timeouts and concurrency limits. In WSS mode each
 * recognize call also starts a WssTask. stopSession stops that WssTask when a task finishes or
 * stopTask is called.
 */
package net.garrobex;

import android.content.Context;

import app.error.RecognizeError;
import app.error.RecognizeException;
import app.listener.AudioCallback;
import app.listener.ResultListener;
import app.listener.SessionCallback;
import app.log.LogUtil;
import app.request.RecognizeRequest;
import app.request.model.ServerProtocol;
import app.request.model.VadConfig;
import asr.listener.Request;
import asr.listener.RequestBuilder;
import audio.record.AudioSource;
import asr.recognize.task.AudioRecognizeTask;
import auth.sign.Signer;
import net.garrobex.callback.TaskCallback;
import net.garrobex.init.InitErrorCode;
import net.garrobex.init.InitException;
import net.garrobex.model.AuthInfo;
import net.garrobex.model.ClientConfig;
import net.garrobex.model.DeviceInfo;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class RecognizeClient {
    private static final Logger LOG = LoggerFactory.getLogger(RecognizeClient.class);

    /**
     * Static and built only once, so the first instance's timeouts, dispatcher limit and
     * interceptor choice apply to every later instance.
     */
    private static OkHttpClient httpClient;
    private final Context context;
    /**
     * asr setting
     */
    private ClientConfig settings;

    private final ExecutorService executor;

    /**
     * Tasks still running; iterating must hold the list's own lock, as findTask does.
     */
    private final List<AudioRecognizeTask> tasks;


    /**
     * Read only by createHttpClient, for the connect timeout and for the read and write timeouts.
     */
    private AuthInfo timeouts;

    private DeviceInfo serverConfig;

    private final Signer credentials;

    /**
     * Holds only the latest WSS session; each WSS recognize call overwrites it, so stopSession
     * reaches just the newest one.
     */
    private WssTask wssTask;


    public RecognizeClient(Context context, ClientConfig settings, AuthInfo timeouts, DeviceInfo serverConfig, Signer credentials) throws RecognizeException {
        this.context = context;
        this.settings = settings;
        this.timeouts = timeouts;
        this.serverConfig = serverConfig;
        this.credentials = credentials;
        try {
            // Assigns the static field through the instance; once it is set, later constructors
            // get the same client back.
            this.httpClient = createHttpClient();
        } catch (InitException e) {
            e.printStackTrace();
            throw new RecognizeException(e.getCode(), e.getMessage());
        }
        // Runs after the client is built, so a failed client init throws before any threads exist;
        // a thread count below 1 makes newFixedThreadPool throw.
        executor = Executors.newFixedThreadPool(serverConfig.getThreadCount());
        tasks = Collections.synchronizedList(new LinkedList<AudioRecognizeTask>());
    }

    private OkHttpClient createHttpClient() throws InitException {
        if (httpClient == null) {
            LogUtil.debugArgs(LOG, "configggg : getMaxSliceConcurrentNumber = {}", serverConfig.getMaxSliceConcurrency() * serverConfig.getThreadCount());
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.followRedirects(false);
            builder.followSslRedirects(false);
            builder.retryOnConnectionFailure(true);
            builder.cache(null);  // disable cache
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                    return hv.verify(hostname, session);
                }
            });
            Dispatcher dispatcher = new Dispatcher();
            try {
                // The limit is slice concurrency times thread count, e.g. 4 × 2 = 8 calls at once;
                // a product below 1 makes setMaxRequests throw, which is reported as
                // OK_HTTP_CLIENT_INIT_FAILED.
                dispatcher.setMaxRequests(serverConfig.getMaxSliceConcurrency() * serverConfig.getThreadCount());
            } catch (IllegalArgumentException e) {
                throw new InitException(InitErrorCode.OK_HTTP_CLIENT_INIT_FAILED);
            }
            Interceptor retryInterceptor;
            // Only non-WSS clients get the interceptor, allowing one retry, so at most two
            // attempts per call.
            if (serverConfig.getServerProtocol() != ServerProtocol.ServerProtocolWSS) {
                retryInterceptor = new RetryInterceptor(1);
                builder.addInterceptor(retryInterceptor);
            }

            builder.connectTimeout(timeouts.getConnectTimeout(), TimeUnit.MILLISECONDS);
            builder.readTimeout(timeouts.getTimeout(), TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeouts.getTimeout(), TimeUnit.MILLISECONDS);
            builder.dispatcher(dispatcher);
            httpClient = builder.build();
        }
        return httpClient;
    }

    /**
     * Matches on getRequestId; returns null if no task matches. Iterates under the list's lock.
     */
    private AudioRecognizeTask findTask(int requestId) {
        synchronized (tasks) {
            for (AudioRecognizeTask task : tasks) {
                if (task.getRequestId() == requestId) {
                    return task;
                }
            }
        }
        return null;
    }

    public void recognize(final RecognizeRequest request, ResultListener resultListener, AudioCallback audioCallback, SessionCallback sessionCallback, VadConfig vadConfig) {

        // Failures are reported through resultListener rather than thrown, so the listener must be
        // non-null; here the request passed to it is null.
        if (request == null) {
            resultListener.onFailure(request, new RecognizeException(RecognizeError.AUDIO_RECOGNIZE_REQUEST_NULL), null);
            return;
        }
        AudioSource audioSource = request.getAudioSource();
        if (audioSource == null) {
            resultListener.onFailure(request, new RecognizeException(RecognizeError.AUDIO_SOURCE_DATA_NULL), null);
            return;
        }
        // All four values must be strictly positive; for example headSilenceMs = 0 gives
        // REQUEST_PARA_ERROR. Total timeout, tail silence and gain are not checked.
        if (!(vadConfig.getSpeechTimeoutMs() > 0 && vadConfig.getEndpointTimeoutMs() > 0 && vadConfig.getHeadSilenceMs() > 0 && vadConfig.getMinSpeechMs() > 0)) {
            resultListener.onFailure(request, new RecognizeException(RecognizeError.REQUEST_PARA_ERROR), null);
            return;
        }
        int sliceCount = this.serverConfig.getSliceCount();

        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.setHeadSilenceMs(vadConfig.getHeadSilenceMs());
        requestBuilder.setEndpointTimeoutMs(vadConfig.getEndpointTimeoutMs());
        requestBuilder.setSpeechTimeoutMs(vadConfig.getSpeechTimeoutMs());
        requestBuilder.setTotalTimeoutMs(vadConfig.getTotalTimeoutMs());
        requestBuilder.setMinSpeechMs(vadConfig.getMinSpeechMs());
        requestBuilder.setVadFallback(vadConfig.isVadFallback());
        requestBuilder.setSpeechGate(vadConfig.isSpeechGate());
        requestBuilder.setAutoEndpoint(vadConfig.isAutoEndpoint());
        requestBuilder.setDebug(vadConfig.isDebug());
        requestBuilder.setProtocolVersion(299);
        requestBuilder.setSliceCount(sliceCount);
        requestBuilder.setTailSilenceMs(vadConfig.getTailSilenceMs());
        requestBuilder.setGain(vadConfig.getGain());
        requestBuilder.setAudioSource(audioSource);

        Request asrRequest = requestBuilder.build();

        TaskCallback taskCallback = new TaskCallback() {
            // Holds the lock across lookup and removal so both act on the same list state; when no
            // task matches, removing null removes nothing.
            private void removeTask(final int requestId) {
                synchronized (tasks) {
                    tasks.remove(findTask(requestId));
                }
            }

            @Override
            public void onStart(RecognizeRequest request, boolean isFinished) {
                if (isFinished) {
                    LogUtil.verbose(LOG, "remove a task = " + request.getUuidHash());
                    // Looks up by the request's getUuidHash compared against each task's
                    // getRequestId.
                    removeTask(request.getUuidHash());
                    stopSession();
                }
            }

            @Override
            public void onSuccess(RecognizeRequest request) {
                LogUtil.verbose(LOG, "remove a task = " + request.getUuidHash());
                removeTask(request.getUuidHash());
            }

            @Override
            public void onError(RecognizeRequest request) {
                LogUtil.verbose(LOG, "remove a task = " + request.getUuidHash());
                removeTask(request.getUuidHash());
            }

            @Override
            public void onStop(RecognizeRequest request, boolean isFinished) {
                if (isFinished) {
                    LogUtil.verbose(LOG, "remove a task = " + request.getUuidHash());
                    removeTask(request.getUuidHash());
                    stopSession();
                }
            }
        };

        // The task shares the static httpClient with every other task and WSS session.
        AudioRecognizeTask task = new AudioRecognizeTask(request, asrRequest, context, taskCallback, httpClient, credentials, null, settings, serverConfig);

        task.setResultListener(resultListener);
        task.setAudioCallback(audioCallback);
        task.setSessionCallback(sessionCallback);
        LogUtil.warn(LOG, "an audio recognize task(requestId = " + task.getRequestId() + ") has been initialed.");
        // Added before submit so that a task which ends quickly on a pool thread is already in the
        // list for its callback to remove.
        tasks.add(task);
        LogUtil.warn(LOG, "an audio recognize task(requestId = " + task.getRequestId() + ") has been add to the list");
        executor.submit(task);
        LogUtil.warn(LOG, "an audio recognize task(requestId = " + task.getRequestId() + ") has been submit");
        // The WSS session starts after the task is submitted and gets the same task and
        // asrRequest, so both work on one recognition.
        if (serverConfig.getServerProtocol() == ServerProtocol.ServerProtocolWSS) {
            wssTask = new WssTask(context, settings, httpClient, serverConfig, task, asrRequest, resultListener, credentials);
            wssTask.start(request);
        }
    }
    // Also called when a task ends by itself, so that its session closes and reports the whole text.
    private void stopSession() {
        if (serverConfig.getServerProtocol() == ServerProtocol.ServerProtocolWSS && wssTask != null) {
            wssTask.stop();
        }
    }

    /**
     * The WSS session is stopped even when no task has this id; the result only tells whether a
     * task matched. finish does not take the task out of the list here.
     */
    public boolean stopTask(int requestId) {
        stopSession();
        AudioRecognizeTask task = findTask(requestId);
        if (task != null) {
            task.finish();
            LogUtil.warn(LOG, "stop a request, request id = " + requestId);
            return true;
        } else {
            LogUtil.info(LOG, "can't stop the request, request id = " + requestId + " is not exist.");
            return false;
        }
    }
}
