/*
 * Runs one streaming speech-recognition session from recording to the final joined text.
 * startRecognize registers listeners on the engine: recorder events update state and notify
 * callbacks, and each audio chunk becomes an AudioSlice on sliceQueue. run() polls that queue
 * every 40 ms and starts one SliceRecognizeTask per slice on a fixed thread pool. Each task builds
 * a request through RequestBuilder, and its reply is parsed by ResultInfoParser and handled in
 * onResult, which forwards results, manages cookies and retries, and can end or fail the session.
 * Session state, results and retry counters are changed under stateLock, and per-voice task lists
 * under tasksLock; run() exits once finish has been requested and all work is drained, or on
 * cancel.
 */
package asr.recognize.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.cloud.qcloudasrsdk.common.ServerTimeOffset;
import com.tencent.iot.speech.asr.QCloudAuthorizeUtil;
import com.tencent.iot.speech.asr.a.QueryStringConverter;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;

import asr.session.AsrClient;
import asr.listener.RecognitionListener;
import asr.listener.Request;
import audio.buffer.AudioData;
import audio.buffer.AudioFlowManager;
import audio.callback.FlowListener;
import audio.error.AudioRecognizeException;
import auth.sign.Signer;
import app.codec.HexUtil;
import app.error.HttpError;
import app.error.RecognizeException;
import app.error.ServiceException;
import network.request.RequestParams;
import net.gardanex.ErrorCode;
import net.gardanex.NetworkException;
import net.norbevik.ResponseParser;
import app.listener.AudioCallback;
import app.listener.ResultListener;
import app.listener.SessionCallback;
import app.log.LogUtil;
import net.garrobex.TaskListener;
import net.garrobex.callback.TaskCallback;
import net.garrobex.model.ClientConfig;
import net.garrobex.model.DeviceInfo;
import net.garrobex.init.InitException;
import sdk.speech.asr.net.retransmit.RetransmitTask;
import sdk.speech.asr.net.signature.SignatureBuilder;
import app.request.RecognizeRequest;
import app.request.ResultInfo;
import app.request.model.EngineConfig;
import app.request.model.ServerProtocol;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音识别任务，并且该类任务不能重复使用..
 */
public class AudioRecognizeTask<T1, T2> extends RecognizeTaskBase {
    /**
     * Static, so the nested static AudioSlice logs through the same logger.
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AudioRecognizeTask.class);

    /**
     * 当前引擎的状态
     */
    public enum RecognizeState {
        /**
         * The state field starts null and is then set by the handlers: RECORDING in onStartRecord,
         * RECOGNIZING in onStartRecognize, FINISH in onStopRecord and the flow timeouts, SUCCEED
         * in onStopRecognize, FAILED in onError and onSilentTimeout, and CANCEL in onCancel.
         */
        WAITING(0, "waiting"),            //正在等待..
        RECORDING(1, "recording"),        //正在录音
        RECOGNIZING(2, "recognizing"),    //正在识别
        FINISH(3, "finish"),              //当前录音和识别都结束了..
        FAILED(4, "failed"),              //当前识别失败..
        SUCCEED(5, "succeed"),            //当前识别成功..
        CANCEL(6, "cancel");              //当前识别被取消了..

        RecognizeState(int code, String description) {}
    }


    /**
     * Turns one reply body into a ResultInfo. resultIndex and voiceText are fields of the outer
     * task, so a reply that omits index or voice_text_str reuses the last seen values. finalFlag
     * becomes false only when this reply carries a non-empty voice_text_str; for example, a reply
     * whose result_list[0] has voice_text_str "ok" gives finalFlag false, and a reply with no
     * result_list gives true.
     */
    class ResultInfoParser implements ResponseParser<ResultInfo> {

        @Override
        public ResultInfo parse(Response response) throws NetworkException {
            ResultInfo resultInfo;
            response.code();
            String body;
            int code, slice_type;
            String message;
            String voiceId = "";
            int seq = -1;
            boolean finalFlag ;
            response.headers();
            // Becomes "" when the reply sets no cookie, so ResultInfo never holds a null cookie
            // from here.
            String cookieStr = response.header("Set-Cookie", "");
            try {
                // A failed body read is mapped to HTTP_BODY_READ_ERROR by the IOException catch
                // below.
                body = response.body().string();
                slice_type = -1;
                finalFlag = true;
                LogUtil.warn(LOG,"body="+body);

                // An empty body cannot be parsed as JSON, so it is reported as a read error rather
                // than a missing field.
                if (TextUtils.isEmpty(body)) {
                    throw new NetworkException(ErrorCode.HTTP_BODY_READ_ERROR);
                }
                // resultIndex and voiceText are shared by the replies of every slice, so they are
                // read and set under stateLock.
                synchronized (stateLock) {
                    JSONObject obj = new JSONObject(body);

                    // code and message are required: getInt and getString throw JSONException when
                    // they are absent, which becomes HTTP_BODY_PARA_NOT_EXIST. voice_id and seq
                    // are optional and keep "" and -1.
                    code = obj.getInt("code");

                    message = obj.getString("message");
                    if (obj.has("voice_id")) {
                        voiceId = obj.getString("voice_id");
                    }
                    if (obj.has("seq")) {
                        seq = obj.getInt("seq");
                    }
                    if (obj.has("result_list")) {
                        JSONArray result_array = obj.getJSONArray("result_list");
                        // Only the first entry of result_list is read; an empty list leaves
                        // slice_type at -1 and keeps the previous index and text.
                        if(result_array.length()!=0) {
                            JSONObject result = result_array.getJSONObject(0);
                            if (result.has("slice_type")) {
                                slice_type = result.getInt("slice_type");
                            }
                            if (result.has("index")) {
                                resultIndex = result.getInt("index");
                            }
                            if (result.has("voice_text_str")) {
                                voiceText = result.getString("voice_text_str");
                                if(!TextUtils.isEmpty(voiceText)){
                                    finalFlag = false; //是中间结果
                                }
                            }
                        }
                    }

                    resultInfo = new ResultInfo(voiceId, seq, voiceText, code, message, cookieStr, finalFlag, slice_type,resultIndex);
                    //当收到slice=2时立即回调..
                    if(slice_type==2&&resultListener!=null){
                        resultListener.onEnd(request,resultInfo, resultInfo.getSentenceIndex());
                    }
                    return resultInfo;
                }
            } catch (IOException e1) {
                throw new NetworkException(ErrorCode.HTTP_BODY_READ_ERROR);
            } catch (JSONException e) {
                throw new NetworkException(ErrorCode.HTTP_BODY_PARA_NOT_EXIST);
            }
        }
    }

    /**
     * One network request for one AudioSlice. The cookie is taken from the cookies map when the
     * task is created and decides whether the request is signed. The reply comes back through
     * onResult, which acts on the service code.
     */
    class SliceRecognizeTask extends HttpRequestTask<RecognizeRequest, ResultInfo> {

        AudioSlice slice;
        String cookie;

        public SliceRecognizeTask(RecognizeRequest request, OkHttpClient httpClient,
                                  WebSocket webSocket, ExecutorService executor,
                                  AudioSlice slice, String cookie) {
            super(request, new ResultInfoParser(), httpClient, webSocket, executor,null);
            this.slice = slice;
            this.cookie = cookie;
        }

        /**
         * Builds the request for the slice. The payload is normally the slice's converted bytes;
         * two cases replace it with speexEncoder.a applied to 640 zero bytes (320 silent 16-bit
         * samples in the layout getSpeexData uses).
         */
        @Override
        protected RequestParams createRequest() throws InitException {
            RequestBuilder builder = new RequestBuilder();
            Map<String, String> params = new HashMap<>();
            Map<String, String> headers = new HashMap<>();
            byte[] speexData;

            int seq = slice.seq;
            int end = slice.kind;
            int length;

            speexData  = slice.getSpeexData();
            if(speexData == null){
                speexData = new byte[0];
                LogUtil.warn(LOG,"request speexData.length speexData的长度===="+speexData.length);
            }
            // An end slice (kind 1) from onFinish may carry no audio, but it still needs a body,
            // so a silent frame is substituted.
            if(speexData.length==0 && end==1){
                speexData = slice.speexEncoder.a(new byte[640]);
            }

            //轻量版发送压缩后的静音帧
            if(sendMode == SEND_MODE_LITE){
                // In lite mode the payload is always the silent frame, even when the slice holds
                // audio.
                speexData  = slice.speexEncoder.a(new byte[640]);
            }
            // Taken after any replacement, so Content-length matches the body that is sent.
            length = speexData.length;
            String digest;
            try {
                // The hex MD5 of the payload becomes the "data" parameter. RequestBuilder includes
                // it only in the digest behind auth_info and then removes it from the sent
                // parameters. MD5 support is required of every Java platform, so the "" fallback
                // is only a guard.
                MessageDigest digester = MessageDigest.getInstance("MD5");
                byte[] md5 = digester.digest(speexData);
                digest = HexUtil.bytesToHex(md5);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                digest = "";
            }
            params.put("data", digest);
            params.put("appid", String.valueOf(clientConfig.getAppId()));
            params.put("projectid",String.valueOf(clientConfig.getProjectId()));
            params.put("voice_id",slice.voiceId);
            params.put("seq",String.valueOf(seq));
            params.put("end",String.valueOf(end));
            params.put("secretid",clientConfig.getSecretId());
            // These request settings are sent as decimal strings built by concatenation.
            params.put("filter_dirty", ""+request.getFilterDirty());
            params.put("filter_modal", ""+request.getFilterModal());
            params.put("filter_punc", ""+ request.getFilterPunc());
            params.put("convert_num_mode", ""+ request.getConvertNumMode());
            // The optional settings are sent only when set: an empty hotword id or a
            // vad_silence_time of 0 leaves the parameter out.
            if(!TextUtils.isEmpty(request.getHotwordId())){
                params.put("hotword_id", request.getHotwordId());
            }
            if(request.getVadSilenceTime()!=0){
                params.put("vad_silence_time",""+request.getVadSilenceTime());
            }
            params.put("needvad",""+request.getNeedVad());
            params.put("async_rec","1");
            headers.put("Content-type","application/octet-stream");
            headers.put("Connection","keep-alive");
            headers.put("Content-length",String.valueOf(length));
            // A stored cookie from an earlier reply for this voice is sent back to the service.
            if (!TextUtils.isEmpty(cookie)) {
                headers.put("Cookie", cookie);
            }
            LogUtil.warn(LOG,"request extr params" + params);
            RequestParams requestParams = null;
            String data;
            try {
                requestParams = builder.buildRequest(request, params, headers);
                // With a cookie the Authorization header is not added; without one the signature
                // covers the parameters RequestBuilder returns, which no longer include "data".
                if (TextUtils.isEmpty(cookie)) {
                    data = SignatureBuilder.build(requestParams.getParams());
                    requestParams.putHeader("Authorization", authSigner.sign(data));
                }
                // The same payload is kept both as the request body and as raw data on the params.
                requestParams.setBody(RequestBody.create(null, speexData));
                requestParams.setData(speexData);
                if(sendMode==SEND_MODE_LITE){
                    //轻量版上传
                    requestParams.setMode(SEND_MODE_LITE);
                }

            } catch (NetworkException e) {
                // Reached when RequestBuilder rejects the request (no app key and no engine
                // model). The whole session is cancelled and the failure reported, and
                // requestParams stays null.
                LogUtil.info(LOG,"request para error");
                cancel();
                resultListener.onFailure(request, new RecognizeException(e.getCode(), e.getMessage()),null);
            }
            return requestParams;
        }

        /**
         * The HTTP error code is only logged; the session fails with the generic
         * HTTP_RESPONSE_FAILED, and onError cancels every slice task.
         */
        @Override
        public void onHttpError(RequestParams requestParams, int errorCode, String message) {
            synchronized (stateLock) {
                onError(null, new ServiceException(HttpError.HTTP_RESPONSE_FAILED));
            }
            LogUtil.info(LOG,"error code = " + errorCode);

        }

        @Override
        protected synchronized void onResponseHeader(RequestParams requestParams) {

        }

        /**
         * Acts on the service code: 0 delivers the result, 127 is only logged, 110 resends the
         * whole voice stream, 107 resends this slice without its cookie, and any other code fails
         * the session.
         */
        @Override
        protected void onResult(RequestParams requestParams, ResultInfo result) {
            // Replies of several slices arrive on different threads; the task's shared state is
            // changed under stateLock.
            synchronized (stateLock) {
                LogUtil.warn(LOG,"receive a audio recognize result..");
                if(result==null){
                    return;
                }
                // Finality comes from the "end" value this request was sent with, not from the
                // reply: slices queued by onFinish carry end=1.
                String endStr = requestParams.getParams().get("end");
                boolean isFinal = false;
                if(!TextUtils.isEmpty(endStr)&&endStr.equals("1")){
                    isFinal = true;
                }
                int code = result.getCode();
                if(code == 0){
                    requestParams.setValue(System.currentTimeMillis());
                    LogUtil.warn(LOG,"result.getText() = "+result.getText());
                    // A successful reply drops any retransmission recorded for this voice, so a
                    // later 110 reply starts a fresh one.
                    retransmits.remove(slice.voiceId);
                    //end为1说明是流的结尾
                    if(isFinal){
                        // On the final slice the voice's buffered audio is reset in the flow
                        // manager and the audio callback is told that this voice finished
                        // recognizing.
                        engine.getAudioFlowManager().reset(result.getResultId());
                        onFinishRecognize(result.getResultId());
                    }

                    // The final slice clears the voice's cookie. Otherwise a non-empty reply
                    // cookie is stored under the reply's voice id, where startSliceTask picks it
                    // up for later slices of that voice.
                    if (isFinal) {
                        if (cookies.containsKey(slice.voiceId)) {
                            cookies.remove(slice.voiceId);
                        }
                    } else {
                        String cookie = result.getCookie();
                        if (!TextUtils.isEmpty(cookie)) {
                            if (!cookies.containsKey(cookie)) {
                                cookies.put(result.getResultId(), cookie);
                            }
                        }
                    }
                    // Removed before the result is handed on, so the run() loop can see this
                    // voice's list empty once the last reply is in.
                    removeTask(slice.voiceId,this);
                    LogUtil.warn(LOG,"one task of voiceid = "+slice.voiceId + " has remove from recognizing tasks list.");
                    onRecognizeResult(result,isFinal);
                    LogUtil.warn(LOG,"audioRecognizeTaskState="+String.valueOf(state));
                    // The session succeeds only on the final slice of the newest voice
                    // (currentVoiceId) after recording has stopped (state FINISH). The final slice
                    // of an earlier voice does not end it.
                    if(requestParams.getParams().get("voice_id").equals(currentVoiceId)&&isFinal&& state==RecognizeState.FINISH){
                        onStopRecognize();
                    }
                    retryCount = 0;


                    // result.isFinal() is true when the reply held no non-empty text. The first
                    // such reply after text starts the pause clock, and each later one measures
                    // the pause. For example, with a 3000 ms timeout and empty replies at 0, 1500
                    // and 3100 ms, the third reply calls onSilentTimeout, which fails the session.
                    if(result.isFinal()){
                        silentEndTime = System.currentTimeMillis();
                        if(firstFlow){
                            silentStartTime = System.currentTimeMillis();
                            firstFlow = false;
                        }
                        LogUtil.warn(LOG,"current_silent_time=== "+ silentStartTime);
                        if(engine.isSilentDetectEnabled()){
                            LogUtil.warn(LOG,"静音检测 enableSilentDetect 开关=== "+ engine.isSilentDetectEnabled());
                            silentTimeout = engine.getSilentDetectTimeout();
                            LogUtil.warn(LOG,"audioFlowTimeoutInShort=== "+ silentTimeout);
                            if((silentEndTime - silentStartTime)>= silentTimeout){
                                LogUtil.warn(LOG,"last_silent_time-current_silent_time === "+ (silentEndTime - silentStartTime));
                                onSilentTimeout();
                            }
                        }
                    }else{
                        // A reply with text re-arms the clock, so the next empty reply starts a
                        // new pause.
                        firstFlow = true;
                        LogUtil.warn(LOG,"current_silent_time=== "+ silentStartTime);
                    }
                }else if(code == 127){
                    LogUtil.warn(LOG,"service return code === " + code);
                }else if(code== 110){
                    // The count is checked before it is incremented. With maxRetry 10, the first
                    // eleven 110 replies pass and the twelfth reports RETRY_VOICE_FLOW_TOO_MUCH and
                    // sends nothing again. Any code-0 reply resets retryCount to 0.
                    if(retryCount>maxRetry){
                        onError(null, new ServiceException(HttpError.RETRY_VOICE_FLOW_TOO_MUCH));
                        return;
                    }
                    retryCount++;

                    RetransmitTask retransmit = retransmits.get(slice.voiceId);
                    if(retransmit!=null){
                        // A reply whose seq lies inside the range of the retransmission already
                        // under way for this voice is ignored, so one gap does not trigger several
                        // resends.
                        int startSeq = retransmit.getStartSeq();
                        int endSeq = retransmit.getEndSeq();
                        LogUtil.verboseArgs(LOG,"seq = {}, startSeq = {}, endSeq = {}",result.getSeq(),startSeq,endSeq);
                        if(result.getSeq()>=startSeq&&result.getSeq()<= endSeq){
                            return;
                        }
                    }
                    // Any older retransmission is cancelled before a new one is built.
                    if(retransmit!=null){
                        retransmit.cancel();
                    }

                    LogUtil.warn(LOG,"retransmission all slice.. voiceId = " + result.getResultId());

                    //重建任务，重传整段语音流
                    LogUtil.verbose(LOG,"cancel network task of ");
                    AudioFlowManager.FlowInfo flowInfo = engine.getAudioFlowManager().getInfo(slice.voiceId);
                    LogUtil.verbose(LOG,"voiceId = "+slice.voiceId+", slice size= "+flowInfo.getFrameSize() + ", seq = " + flowInfo.getIndex()+", isFinish = "+flowInfo.isFinished()+", last slice size = "+flowInfo.getRemaining());
                    // Reads the whole voice from sample 0. For example, index 5 with frame size
                    // 640 and 100 remaining samples reads 5*640+100 = 3300 samples.
                    short[] samples = engine.getAudioFlowManager().read(slice.voiceId,0,flowInfo.getIndex()*flowInfo.getFrameSize()+flowInfo.getRemaining());
                    RetransmitTask retransmitTask = new RetransmitTask(slice.voiceId,result.getSeq(),samples,flowInfo,sliceQueue);
                    // Kept by voice id so later 110 replies can be compared with its seq range,
                    // and so a code-0 reply can clear it.
                    retransmits.put(slice.voiceId,retransmitTask);
                    // Under stateLock: run() must not find the voice's tasks cancelled while the queue
                    // is still empty, or it ends before the retransmission is queued.
                    synchronized (stateLock) {
                        cancelVoiceTasks(slice.voiceId);
                        retransmitTask.send();
                    }
                }else if (code==107) {
                    LogUtil.debugArgs(LOG, "voiceid={}, seq={}", slice.voiceId, result.getSeq());
                    // A 107 reply for a request sent with a cookie drops the stored cookie if it
                    // still matches and puts the slice back on the queue. startSliceTask then
                    // finds no cookie for the voice, so the new request is signed. Without a
                    // cookie, 107 fails the session like any other error.
                    if (!TextUtils.isEmpty(cookie)) {
                        String localCookie = cookies.get(slice.voiceId);
                        if (!TextUtils.isEmpty(localCookie) && localCookie.equals(cookie)) {
                            cookies.remove(slice.voiceId);
                        }
                        LogUtil.debugArgs(LOG, "remove cookie voiceId={}", slice.voiceId);
                        try {
                            sliceQueue.put(slice);
                        } catch (InterruptedException e) {
                        }
                        removeTask(slice.voiceId, this);
                        LogUtil.warn(LOG, "AudioSliceRecognizeTask is retry");
                    } else {
                        onError(null, new ServiceException(result.getCode(), result.getMessage()));
                        LogUtil.debugArgs(LOG,"error code = {}, message = {}",result.getCode(),result.getMessage());
                    }
                }else{
                    // Any code not handled above fails the whole session with the service's code
                    // and message.
                    onError(null, new ServiceException(result.getCode(), result.getMessage()));
                    LogUtil.debugArgs(LOG,"error code = {}, message = {}",result.getCode(),result.getMessage());
                }
            }
        }

        @Override
        public synchronized void onResponseComplete(RequestParams requestParams, boolean isSucceed) {

        }

        /**
         * A network failure fails the whole session with the failure's own code and message.
         */
        @Override
        public void onFail(RequestParams requestParams, NetworkException e) {
            synchronized (stateLock) {
                onError(null, new ServiceException(e.getCode(), e.getMessage()));
            }
            LogUtil.info(LOG,"response onFail.");
        }

        @Override
        public synchronized void onRetrying(RequestParams requestParams, int retryCount) {

        }
    }

    /**
     * Source of recorder events, the slice listener and the audio flow manager used for resets and
     * retransmission.
     */
    private Request engine;
    private final Context context;
    private Signer authSigner;
    private RecognizeRequest request;
    private AudioCallback audioCallback;
    private ResultListener resultListener;

    private WebSocket webSocket;

    private SessionCallback sessionCallback;
    private OkHttpClient httpClient;

    private final DeviceInfo deviceInfo;
    private final ClientConfig clientConfig;
    /**
     * Filled by the engine's flow listener, the 107 resend and the retransmission task; drained
     * only by run().
     */
    private BlockingQueue<AudioSlice> sliceQueue;
    /**
     * Voice id mapped to the cookie from that voice's last non-final reply.
     */
    private Map<String,String> cookies;
    /**
     * Most recent voice id from onNewVoiceId; only its final slice can end the session
     * successfully.
     */
    private String currentVoiceId;
    /**
     * Voice id mapped to the slice tasks still awaiting a reply; read and changed only under
     * tasksLock.
     */
    private Map<String,List<SliceRecognizeTask>> tasks;
    private final ExecutorService executor;

    /**
     * Final result of each voice id, joined in voice order by buildResultText.
     */
    private Map<String,ResultInfo> results;
    /**
     * Voice id mapped to its 0-based order of arrival, stored as a decimal string.
     */
    private Map<String,String> voiceIndexes;

    private RecognizeState state;

    private final Object tasksLock = new Object();
    private final Object stateLock = new Object();
    /**
     * Volatile because cancel and the callbacks run on other threads while run() loops on it.
     */
    private volatile boolean stopped = false;
    /**
     * Set by finish and cancel; run() exits only after it is set and all slices are done.
     */
    private boolean finishRequested = false;
    /**
     * Limit on consecutive code-110 replies; see onResult.
     */
    private int maxRetry = 10;
    private int retryCount = 0;

    private Map<String,RetransmitTask> retransmits;

    /**
     * Request expiry in Unix seconds, one hour ahead and adjusted by the server time offset; sent
     * as "expired" and renewed at each flow start.
     */
    private long expireTime;

    private RecordTimer recordTimer;

    private TaskCallback callback;

    /**
     * 本次停顿开始时间
     */
    private long silentStartTime = 0;
    /**
     * 本次停顿结束时间
     */
    private long silentEndTime = 0;
    /**
     * 如果是第一段语音，赋值为true，如果需要识别下一段语音，赋值false
     */
    private boolean firstFlow = true;

    /**
     * expectedVoiceIndex is the voice whose partial results may be shown now; partials of later
     * voices wait in pendingResults.
     */
    private int resultVoiceIndex = 0;
    private int expectedVoiceIndex =0;
    private int silentTimeout;

    /**
     * Last index and text seen in any reply; ResultInfoParser carries them over to replies that
     * omit them.
     */
    private int resultIndex = 0;
    private String voiceText = "";

    private LinkedHashMap<RecognizeRequest,ResultInfo> pendingResults = new LinkedHashMap<>();

    /**
     * The pool size caps how many slice requests run at once; run() then submits each slice
     * through this pool.
     */
    public AudioRecognizeTask(RecognizeRequest request, Request engine, Context context, TaskCallback callback,
                              OkHttpClient httpClient, Signer authSigner, TaskListener taskListener,
                              ClientConfig clientConfig,DeviceInfo deviceInfo) {
        super(taskListener);

        this.request = request;
        this.engine = engine;
        this.context = context;
        this.callback = callback;
        this.httpClient = httpClient;
        this.authSigner = authSigner;
        this.deviceInfo = deviceInfo;
        this.clientConfig = clientConfig;
        LogUtil.debugArgs(LOG,"configggg : getMaxSliceConcurrentNumber = {}",deviceInfo.getMaxSliceConcurrency());
        executor = Executors.newFixedThreadPool(deviceInfo.getMaxSliceConcurrency());
        sliceQueue = new LinkedBlockingDeque<>();
        cookies = new HashMap<>();
        tasks = new HashMap<>();
        results = new HashMap<>();
        voiceIndexes = new HashMap<>();
        retransmits = new HashMap<>();

        requestId = request.getUuidHash();
        // 60*60 is one hour in seconds. For example, a clock of 1000 s and an offset of 5 s give
        // 1000+3600+5 = 4605.
        expireTime = (System.currentTimeMillis()/1000)+ (60*60)+ ServerTimeOffset.getInstance().getOffset();

        recordTimer = new RecordTimer();
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    public void setAudioCallback(AudioCallback audioCallback) {
        this.audioCallback = audioCallback;
    }

    public void setSessionCallback(SessionCallback listener) {
        this.sessionCallback = listener;
    }

    public void setWebSocket(WebSocket webSocket) {
        this.webSocket = webSocket;
    }

    /**
     * Returns -1 for a voice id that onNewVoiceId has not registered.
     */
    private int getVoiceIndex(String voiceId){
        String indexStr = voiceIndexes.get(voiceId);
        int index = -1;
        if(!TextUtils.isEmpty(indexStr)){
            index = Integer.parseInt(indexStr);
        }
        return index;
    }

    public void setSendMode(int sendMode){
        this.sendMode = sendMode;
    }

    /**
     * Each new flow renews expireTime, so requests for a long session keep a fresh hour of
     * validity.
     */
    private void onStartFlow(String voiceId){
        LogUtil.verbose(LOG,"handle audio flow start.");
        if(audioCallback!=null) {
            audioCallback.onFlowStart(request,getVoiceIndex(voiceId));
        }
        //复原..
        expireTime = (System.currentTimeMillis()/1000)+(60*60)+ ServerTimeOffset.getInstance().getOffset();
    }



    private void onCancel() {
        LogUtil.verbose(LOG,"handle on cancel.");
        state = RecognizeState.CANCEL;

    }



    /**
     * Every failure path goes through here: the state becomes FAILED and everything is cancelled
     * before the listeners hear of it. Either exception argument may be null.
     */
    private void onError(RecognizeException recognizeException, ServiceException serviceException) {
        LogUtil.verbose(LOG,"handle on error");
        state = RecognizeState.FAILED;
        cancel();
        if(resultListener!=null){
            resultListener.onFailure(request, recognizeException,serviceException);;
        }

        if(callback!=null){
            callback.onError(request);
        }
    }

    /**
     * When timedOut is true the session stops as FINISH; the session-start callbacks fire in both
     * cases, with the flag passed on.
     */
    private void onFirstFlowTimeout(boolean timeout) {
        LogUtil.verbose(LOG,"handle on first audio flow timeout..");
        if(timeout){
            //超时后..
            state = RecognizeState.FINISH;
            finish();
        }

        if(sessionCallback!=null){
            sessionCallback.onSessionStart(request);
        }

        if(callback!=null){
            callback.onStart(request,timeout);
        }
    }

    /**
     * Mirrors onFirstFlowTimeout, but it reports the session end and stop.
     */
    private void onNextFlowTimeout(boolean timeout) {
        LogUtil.verbose(LOG,"handle on next audio flow timeout..");
        if(timeout){
            state = RecognizeState.FINISH;
            finish();
        }

        if(sessionCallback!=null){
            sessionCallback.onSessionEnd(request);
        }

        if(callback!=null){
            callback.onStop(request,timeout);
        }
    }

    /**
     * A new voice gets the current map size as its index, so voices a then b get 0 and 1. A
     * repeated id keeps its index but still becomes currentVoiceId.
     */
    private void onVoiceId(String voiceId){
        if(!voiceIndexes.containsKey(voiceId)){
            voiceIndexes.put(voiceId,String.valueOf(voiceIndexes.size()));
        }
        currentVoiceId = voiceId;
    }




    /**
     * Unlike onError, only the task callback is told; the result listener gets no failure.
     */
    private void onSilentTimeout(){
        LogUtil.verbose(LOG,"handle on ");
        state = RecognizeState.FAILED;
        cancel();
        if(callback!=null){
            callback.onError(request);
        }
    }

    /**
     * A final result is stored for buildResultText and clears its voice's cookie. A partial result
     * is shown only when its voice is expectedVoiceIndex; otherwise it is held in pendingResults.
     */
    private void onRecognizeResult(ResultInfo result, boolean finish) {
        if(result == null){
            LogUtil.info(LOG,"the audio recognize result is null");
            return;
        }
        LogUtil.verbose(LOG,"handle on success.");

        if(finish){
            results.put(result.getResultId(),result);
            if(cookies.containsKey(result.getResultId())){
                cookies.remove(result.getResultId());
            }

            // A final result flushes buffered partial results and moves expectedVoiceIndex to the
            // next voice index. For example, with voices indexed 0 and 1, a partial for voice 1
            // waits until voice 0 is final.
            if(!pendingResults.isEmpty()) {
                for (Map.Entry<RecognizeRequest, ResultInfo> entry : pendingResults.entrySet()) {
                    resultListener.onPartialResult(entry.getKey(), entry.getValue(), getVoiceIndex(entry.getValue().getResultId()));
                }
                pendingResults.clear();
            }
            // An unregistered voice gives -1+1 = 0.
            expectedVoiceIndex = getVoiceIndex(result.getResultId())+1;
        }else{
            if(resultListener!=null&&result.getText()!=null){
                resultVoiceIndex = getVoiceIndex(result.getResultId());
                if(resultVoiceIndex == expectedVoiceIndex){
                    resultListener.onPartialResult(request, result,result.getSentenceIndex());
                }else{
                    pendingResults.put(request,result);
                }
            }
        }
    }

    /**
     * RECORDING is set before listeners are told, so a callback that reads the state sees the new
     * value.
     */
    private void onStartRecord() {
        recordTimer.start();
        LogUtil.verbose(LOG,"handle start record");
        state = RecognizeState.RECORDING;
        if(audioCallback!=null){
            audioCallback.onRecordStart(request);
        }
    }

    /**
     * Marks success and hands the listener the text of every voice that has a final result, in
     * voice order.
     */
    private void onStopRecognize() {
        LogUtil.verbose(LOG,"handle on stop recognize.");
        state = RecognizeState.SUCCEED;
        if(callback!=null){
            callback.onSuccess(request);
        }

        if(resultListener!=null){
            resultListener.onText(request,buildResultText());
        }
    }

    /**
     * FINISH here is what allows onResult to end the session on the newest voice's final slice,
     * and what allows run() to stop.
     */
    private void onStopRecord() {
        recordTimer.stop();
        LogUtil.verbose(LOG,"handle stop record");
        state = RecognizeState.FINISH;
        if(audioCallback!=null){
            audioCallback.onRecordStop(request);
        }


        if(state == RecognizeState.CANCEL && callback!=null){
            callback.onSuccess(request);
        }
    }

    private void onVoiceComplete(String voiceId) {
        LogUtil.warn(LOG,"handle on voice complete");
    }

    /**
     * Forwards the recorder's 16-bit samples to the audio callback, not the converted bytes.
     */
    private void onSpeexData(short[] data,int length) {

        if(audioCallback!=null){
            audioCallback.onAudioData(data, length);
        }
    }

    private void onFinishRecognize(String voiceId){
        LogUtil.verbose(LOG,"handle voice flow finish recognize");
        if(audioCallback!=null){
            audioCallback.onRecognizeFinish(request,getVoiceIndex(voiceId));
        }
    }



    private void onStartRecognize(String voiceId){
        LogUtil.verbose(LOG,"handle voice flow start recognize");
        state = RecognizeState.RECOGNIZING;
        if(audioCallback!=null){
            audioCallback.onRecognizeStart(request,getVoiceIndex(voiceId));
        }
    }

    private void onVolume(int volume) {
        if(audioCallback!=null){
            audioCallback.onVolume(request,volume);;
        }


    }



    /**
     * Wires the engine listeners and starts recording under stateLock, then returns 0, or -1 after
     * onError when recording cannot start. run() casts the result to int.
     */
    public Object startRecognize() {
        synchronized (stateLock) {
            try {
                engine.setRecognitionListener(new RecognitionListener() {
                    @Override
                    public void onFlowStart(String voiceId) {

                        onStartFlow(voiceId);
                    }



                    @Override
                    public void onEnd() {
                        onStopRecord();
                    }

                    @Override
                    public void onNextFlow(boolean timedOut) {
                        onNextFlowTimeout(timedOut);
                    }


                    @Override
                    public void onAudioData(short[] samples, int length) {
                        onSpeexData(samples,length);
                    }

                    @Override
                    public void onLevel(int rms) {


                        onVolume(rms);
                    }

                    @Override
                    public void onFirstFlow(boolean timedOut) {
                        onFirstFlowTimeout(timedOut);
                    }


                    @Override
                    public void onRecognizeStart(String voiceId) {

                        onStartRecognize(voiceId);
                    }

                    @Override
                    public void onNewVoiceId(String voiceId) {
                        onVoiceId(voiceId);
                    }



                    @Override
                    public void onError(AudioRecognizeException e) {
                        AudioRecognizeTask.this.onError(new RecognizeException(e.getCode(),e.getMessage()),null);
                    }

                    @Override
                    public void onStart() {
                        onStartRecord();
                    }


                });
                engine.setFlowListener(new FlowListener() {
                    @Override
                    public boolean onData(String voiceId, int seq, AudioData audio) {
                        // Data slices have kind 0 and are queued only while not cancelled and when
                        // they yield bytes; true tells the engine the slice was taken.
                        AudioSlice audioMessage = new AudioSlice(voiceId,seq,0,audio);

                        try {
                            if (state != RecognizeState.CANCEL && (audioMessage.getSpeexData() != null && audioMessage.getSpeexData().length != 0)) {
                                sliceQueue.put(audioMessage);
                                LogUtil.warn(LOG, "put a slice Complete Message voiceId=" + voiceId);
                                return true;
                            }
                        } catch (InterruptedException e) {
                            LogUtil.info(LOG,"the blocking queue is interrupted while waiting..");
                        }
                        LogUtil.info(LOG,"audioRecognizeTaskState ====" + RecognizeState.CANCEL + "----"+"audioMessage.getSpeexData().length ==="+audioMessage.getSpeexData().length );

                        return false;
                    }

                    @Override
                    public void onFinish(String voiceId, int seq, AudioData audio) {

                        onVoiceComplete(voiceId);

                        AudioSlice audioMessage = new AudioSlice(voiceId,seq,1,audio);

                        try {
                            if(state!= RecognizeState.CANCEL) {
                                sliceQueue.put(audioMessage);
                                LogUtil.warn(LOG, "put a voiceComplete Message voiceId=" + voiceId);
                            }

                        } catch (InterruptedException e) {
                            LogUtil.info(LOG,"the blocking queue is interrupted while waiting..");
                        }

                    }
                });
                // Cleared before recording so index values from an earlier session do not carry
                // over.
                resultIndex = 0;
                engine.startRecording();
            } catch (AudioRecognizeException e) {
                onError(new RecognizeException(e.getCode(),e.getMessage()),null);
                return -1;
            }
        }
        return 0;
    }

    /**
     * Stops recording without cancelling in-flight slices; run() then ends once every queued and
     * in-flight slice is answered and the state is SUCCEED or FINISH.
     */
    public boolean finish() {

        engine.stopRecording();

        synchronized (stateLock) {
            finishRequested = true;
        }
        LogUtil.warn(LOG,"the audio recognize task is ready to finish.");
        return true;
    }

    /**
     * The state becomes CANCEL first, so the flow listeners stop queuing slices and run() stops at
     * its next check. The executor is shut down, so this task cannot send slices again.
     */
    public boolean cancel() {
        //停止录音机
        onCancel();
        engine.stopRecording();

        finishRequested = true;

        LogUtil.warn(LOG,"the audio recognize is on cancel..");

        cancelAllTasks();
        tasks.clear();
        executor.shutdown();
        LogUtil.verbose(LOG,"the cancel is over..");
        return true;
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * Single consumer of sliceQueue: each loop waits up to 40 ms for a slice, starts a request for
     * it, and then checks whether the session is over.
     */
    @Override
    public void run() {
        LogUtil.warn(LOG,"current thread id = "+String.valueOf(Thread.currentThread().getId()));

        int res = (int) startRecognize();
        if (res != 0) {
            LogUtil.error(LOG,"record thread start failed..");
            return;
        }

        //循环检查是否完成..
        while (!stopped) {
            AudioSlice audioMessage = null;
            try {
                // Over WebSocket no slice is taken until a socket has been set, and the loop goes
                // on without waiting meanwhile.
                if(deviceInfo.getServerProtocol() == ServerProtocol.ServerProtocolWSS){
                    if(webSocket!=null){
                        audioMessage = sliceQueue.poll(40, TimeUnit.MILLISECONDS);
                    }
                }else{
                    audioMessage = sliceQueue.poll(40, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                LogUtil.info(LOG,"the blocking queue poll() is interrupted while waiting..");
            }

            synchronized (stateLock) {
                if (audioMessage != null && state!= RecognizeState.CANCEL) {
                    // The record timer is marked at each slice sent.
                    recordTimer.mark();
                    startSliceTask(audioMessage);

                }
                // All three conditions are needed: finish was requested, no voice has outstanding
                // tasks, and no slice (including resent ones) is still queued.
                boolean result = finishRequested && allTasksDone() && sliceQueue.isEmpty();
                if(result && (state== RecognizeState.SUCCEED|| state== RecognizeState.FINISH)){
                    //录音已结束并且所有的分片请求都结束
                    stopped = true;
                    LogUtil.warn(LOG,"the audio recognize task is finished..");
                    // continue re-checks the loop condition, which is now false, so the loop ends.
                    continue;
                }
                // Cancel ends the loop even while requests are still in flight.
                if(state == RecognizeState.CANCEL){
                    stopped = true;
                    LogUtil.warn(LOG,"the audio recognize task is finished..");
                }
            }
        }

        // shutdown stops new submissions while tasks already submitted may still complete.
        if(executor!=null){
            executor.shutdown();
        }


    }

    /**
     * True when every voice's list is empty, and also when no voice has any list yet.
     */
    private boolean allTasksDone() {
        synchronized (tasksLock) {
            boolean done = true;
            Set<String> voices = this.tasks.keySet();
            for (String voiceId : voices) {
                if(!this.tasks.get(voiceId).isEmpty()){
                    done = false;
                    break;
                }
            }
            return done;
        }
    }

    /**
     * Creates the voice's list on first use; a voice keeps its key after the list empties.
     */
    private void addTask(String voiceId, SliceRecognizeTask task) {
        synchronized (tasksLock) {
            this.tasks.computeIfAbsent(voiceId, id -> new java.util.LinkedList<>()).add(task);
        }
    }

    /**
     * Does nothing when the voice or task is not present, so a reply after cancellation is
     * harmless.
     */
    private void removeTask(String voiceId, SliceRecognizeTask task) {
        synchronized (tasksLock) {
            List<SliceRecognizeTask> voiceTasks = this.tasks.get(voiceId);
            if (voiceTasks != null) {
                voiceTasks.remove(task);
            }
        }
    }

    /**
     * cancelVoiceTasks takes tasksLock again; Java locks are reentrant, so holding it here is
     * allowed.
     */
    private void cancelAllTasks(){
        LogUtil.warn(LOG,"cancel all task begin.");

        synchronized (tasksLock) {
            Set<String> taskList = this.tasks.keySet();
            for (String voiceId : taskList) {
                cancelVoiceTasks(voiceId);
            }
        }
        LogUtil.warn(LOG,"cancel all task finish.");

    }

    /**
     * Each task is cancelled and removed through the iterator, which avoids a
     * concurrent-modification error and leaves an empty list under the voice.
     */
    private void cancelVoiceTasks(String voiceId){
        synchronized (tasksLock) {
            List<SliceRecognizeTask> voiceTasks = tasks.get(voiceId);
            if(voiceTasks!=null) {
                Iterator<SliceRecognizeTask> iterator = voiceTasks.iterator();
                while (iterator.hasNext()) {
                    SliceRecognizeTask task = iterator.next();
                    task.cancel();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The task takes the voice's cookie as it stands now, and it is registered before it starts,
     * so allTasksDone counts it even if the reply comes back at once.
     */
    private void startSliceTask(AudioSlice audioMessage) {
        SliceRecognizeTask voiceTask = new SliceRecognizeTask(request, httpClient,webSocket,
                executor, audioMessage,cookies.get(audioMessage.voiceId));
        try {
            addTask(audioMessage.voiceId, voiceTask);
            LogUtil.verbose(LOG,"aai network change : add voiceId = "+audioMessage.voiceId+", seq = "+audioMessage.seq);
            voiceTask.start();
        } catch (InitException e) {
            onError(null, new ServiceException(e.getCode(), e.getMessage()));
        }
    }

    /**
     * Texts are joined in voice-index order. A voice with no final result yet adds nothing.
     */
    private String buildResultText(){
        // Places each voice id at its index slot; this relies on onVoiceId giving indices 0 to
        // size-1. For example, {a:"0", b:"1"} with a final result only for b gives b's text alone.
        StringBuilder builder = new StringBuilder();
        int count = this.voiceIndexes.size();
        String[] ids = new String[count];

        for(Map.Entry<String, String> entry : voiceIndexes.entrySet()) {
            String key = entry.getKey();
            int value = Integer.parseInt(entry.getValue());
            ids[value] = key;
        }

        for(int i=0;i<ids.length;i++){
            ResultInfo result = results.get(ids[i]);
            if(result!=null){
                builder.append(result.getText());
            }
        }

        return builder.toString();
    }

    /**
     * One queued unit of audio for one voice. kind is sent as "end": 0 for data, 1 for the end of
     * a voice. Each slice gets its own speexEncoder instance.
     */
    public static class AudioSlice{
        String voiceId;
        int seq;
        int kind;
        AudioData audio;
        com.qq.wx.voice.vad.b speexEncoder;
        public AudioSlice(String voiceId,int seq,int kind,AudioData audio){
            this.voiceId = voiceId;
            this.seq = seq;
            this.kind = kind;
            this.audio = audio;
            this.speexEncoder = new com.qq.wx.voice.vad.b();
        }

        /**
         * Returns an empty array when there is no audio. Otherwise each sample is written low byte
         * first, so 0x1234 becomes 0x34 then 0x12, and the bytes are passed through
         * speexEncoder.a. The conversion runs again on each call.
         */
        public byte[] getSpeexData() {
            if(audio==null || audio.getSamples()==null) {
                return new byte[0];
            }
            LogUtil.warn(LOG,"pcm audio data length = " + audio.getSamples().length);
            short[] samples = audio.getSamples();
            int count = samples.length;
            byte[] pcmBytes = new byte[count*2];
            for(int i = 0,j=0; i < count; i++,j+=2) {
                pcmBytes[j] = (byte) (samples[i] & 0xff);
                pcmBytes[j+1] = (byte) ((samples[i]>>8) & 0xff);
            }
            byte[] speexBytes = speexEncoder.a(pcmBytes);

            LogUtil.warn(LOG,"speex audio data length = " + speexBytes.length);
            return speexBytes;
        }
    }

    /**
     * UNIVERSE is the default; LITE makes createRequest send a silent frame and marks the request
     * params with that mode.
     */
    private static final int SEND_MODE_UNIVERSE = 0x0;
    private static final int SEND_MODE_LITE = 0x1;
    private int sendMode = SEND_MODE_UNIVERSE;




    /**
     * Builds the URL and query parameters for one slice request. The base URL can be overridden
     * through the "qcloud.asr.realtime.url" system property; the default prefix follows the server
     * protocol.
     */
    class RequestBuilder {
        public RequestParams buildRequest(RecognizeRequest request,Map<String,String> params, Map<String,String> headers) throws NetworkException {
            String baseUrl = System.getProperty("qcloud.asr.realtime.url", deviceInfo.getServerProtocol().getPrefix()+"asr.cloud.tencent.com/asr/v1/");

            Map<String, String> treeMap = null;

            // A TreeMap keeps keys sorted, so the JSON digested for auth_info and the parameters
            // later signed have a stable order.
            treeMap = new TreeMap<>();

            String appKey = request.getAppKey();
            EngineConfig model = request.getEngineModel();
            // Either the app key (sent as template_name) or an engine model is required; with
            // neither, NetworkException REQUEST_PARA_ERROR stops the request.
            if(!TextUtils.isEmpty(appKey)){
                treeMap.put("template_name",appKey);
            }else{
                if(model==null){
                    throw new NetworkException(ErrorCode.REQUEST_PARA_ERROR);
                }
                treeMap.put("sub_service_type",String.valueOf(model.getSubServiceType()));
                treeMap.put("engine_model_type",model.getModelName());
                treeMap.put("res_type",String.valueOf(model.getResType()));
            }
            treeMap.put("timeout", String.valueOf(deviceInfo.getTimeout()));
            treeMap.put("source", String.valueOf(request.getType()));
            treeMap.put("timestamp", String.valueOf(request.getTimestampSeconds()));
            treeMap.put("expired", String.valueOf(expireTime));
            treeMap.put("nonce", String.valueOf(request.getNonce()));

            // Slice parameters are added after the common ones, so a slice value wins if a key
            // appears in both.
            if (params != null && !params.isEmpty()) {
                //这里已经将data字段加入..
                treeMap.putAll(params);
            }

            // When the client is initialized, appid is left out of the digest: the remaining
            // sorted map, "data" included, goes to JSON and then to a query string. Its MD5 hex is
            // passed to QCloudAuthorizeUtil.getAuthInfo. The result goes into a JSON "extra" value
            // with its quotes escaped as \", and appid is then put back.
            if (AsrClient.isInitialized()) {
                Gson gson = new Gson();
                String appId = treeMap.get("appid");
                treeMap.remove("appid");
                String queryJson = gson.toJson(treeMap);
                queryJson = QueryStringConverter.toQueryString(queryJson);
                String digest = "";
                try {
                    MessageDigest digester = MessageDigest.getInstance("MD5");
                    byte[] md5 = digester.digest(queryJson.getBytes());
                    digest = HexUtil.bytesToHex(md5);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                String sign = QCloudAuthorizeUtil.getAuthInfo(context, digest);

                Map<String, String> extra1 = new HashMap<>();

                extra1.put("auth_info", sign);
                treeMap.put("extra", gson.toJson(extra1).replace("\"", "\\\""));
                treeMap.put("appid", appId);
            }


            //移除默认的body..
            treeMap.remove("data");
            // The WSS protocol marks the params for WebSocket delivery instead of a plain HTTP
            // request.
            boolean isWebSocket = false;
            if(deviceInfo.getServerProtocol()== ServerProtocol.ServerProtocolWSS){
                isWebSocket = true;
            }
            RequestParams requestParams = new RequestParams(baseUrl, treeMap, headers,isWebSocket);
            return requestParams;
        }

    }
}
