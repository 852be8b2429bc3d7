/*
 * Runs one-sentence speech recognition on an audio URL, a byte array, or audio it records through
 * a bound MP3 recorder service. The Activity constructor starts a server time lookup and binds the
 * recorder. recognizeWithRecorder starts recording. When recording stops, onStop reads the file
 * and feeds it to recognize(byte[], format). Every recognize overload ends in recognize(request),
 * which signs the request with the credentials and a server-adjusted timestamp, validates it and
 * runs an a task. Results come in through recognizeResult, which logs them and then hands them to
 * the listener and the audio path listener.
 */
package com.selbenia.korean.english.translator.extend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.tencent.cloud.qcloudasrsdk.c.a;
import com.tencent.cloud.qcloudasrsdk.c.b;
import com.tencent.cloud.qcloudasrsdk.common.ServerTimeOffset;
import com.tencent.cloud.qcloudasrsdk.d.c_2;
import com.tencent.cloud.qcloudasrsdk.d.d_2;
import com.tencent.cloud.qcloudasrsdk.d.e_2;
import com.tencent.cloud.qcloudasrsdk.log.LogController;
import com.tencent.cloud.qcloudasrsdk.model.AsrLog;
import com.tencent.cloud.qcloudasrsdk.model.LogType;
import com.tencent.cloud.qcloudasrsdk.recorder.service.QCloudAudioMp3RecoderService;
import com.tencent.cloud.qcloudasrsdk.util.NetworkUtil;
import com.tencent.cloud.qcloudasrsdk.util.ParamChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class MyQCloudOneSentenceRecognizer extends MyQCloudBaseRecognizer implements b {

    private static final String TAG = d_2.class.getSimpleName();
    private MyQCloudOneSentenceRecognizerListener callback;
    private ParamChecker paramsValidator = new ParamChecker();

    //********************************一句话模块录音********************************
    private QCloudAudioMp3RecoderService audioMp3RecordService;
    private ServiceConnection conn;
    private Intent intent;
    private String audioPath;
    /**
     * Recording stops once recordAudioData reports a duration of at least 60 or a length of at
     * least 921600, whichever comes first.
     */
    private int maxAudioDuration = 60;
    private int maxAudionLength = 921600;
    private static final SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmss");
    //********************************一句话模块********************************

    //********************************默认参数********************************
    private int filterDirty = 0;
    /**
     * The filters and convertNumMode go into requests built by both the url and data overloads,
     * but frequence only into the data overload; setDefaultParams replaces all five.
     */
    private int filterModal = 0;
    private int filterPunc = 0;
    private String frequence = "16k_en";
    private int convertNumMode = 1;
    //********************************默认参数********************************

    //********************************请求时间********************************
    private a request;
    /**
     * -1 means no server time reply yet, and initServiceTime only asks while it is -1; otherwise
     * it holds server seconds minus local seconds, e.g. server 1000 and local 990 give 10.
     */
    private long diffTime = -1;
    //********************************请求时间********************************

    private e_2 mQCloudOneSentenceRecognizerAudioPathListener;

    /**
     * This listener gets audioPath after each result, but only while a result callback is also
     * set.
     */
    public void setQCloudOneSentenceRecognizerAudioPathListener(e_2 mQCloudOneSentenceRecognizerAudioPathListener) {
        this.mQCloudOneSentenceRecognizerAudioPathListener = mQCloudOneSentenceRecognizerAudioPathListener;
    }
    /**
     * Skips the time lookup and recorder binding, so diffTime stays -1 and intent, conn and the
     * recorder service stay null.
     */
    public MyQCloudOneSentenceRecognizer(String appId, String secretId, String
            secretKey) {
        super(appId, secretId, secretKey);
    }

    /**
     * The time lookup is started before the recorder service is bound.
     */
    public MyQCloudOneSentenceRecognizer(Activity activity, String appId, String secretId, String secretKey) {
        super(activity, appId, secretId, secretKey);
        initServiceTime();
        setupAudioRecordService();
    }

    @SuppressLint("WrongConstant")
    private void bindAudioAudioService() {
        // 绑定录音服务
        intent = new Intent(getActivity(), QCloudAudioMp3RecoderService.class);
        // BIND_AUTO_CREATE creates the service if needed; audioMp3RecordService is only set later,
        // in onServiceConnected.
        getActivity().bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends the result to the listener and then audioPath to e_2, directly on the main thread or
     * posted through c_2.a() otherwise; with no listener set, neither is delivered.
     */
    private void callback(final String response, final Exception e) {
        if (callback != null) {
            if (this.isMainThread()) {
                callback.recognizeResult(this, response, e);

                if (mQCloudOneSentenceRecognizerAudioPathListener != null) {
                    mQCloudOneSentenceRecognizerAudioPathListener.a(audioPath);
                }
            } else {
                c_2.a().post(new Runnable() {
                    public void run() {
                        callback.recognizeResult(MyQCloudOneSentenceRecognizer.this, response, e);

                        if (mQCloudOneSentenceRecognizerAudioPathListener != null) {
                            mQCloudOneSentenceRecognizerAudioPathListener.a(audioPath);
                        }
                    }
                });
            }
        }
    }

    private void initServiceTime() {
        if (diffTime == -1) {
            com.tencent.cloud.qcloudasrsdk.c.d_2 requester = new com.tencent.cloud.qcloudasrsdk.c.d_2();
            requester.c();
            requester.d(new com.tencent.cloud.qcloudasrsdk.c.e_2() {
                @Override
                public void onServiceTime(long time) {
                    if (time != 0) {
                        // The reply is treated as seconds, matching currentTimeMillis / 1000.
                        diffTime = time - System.currentTimeMillis() / 1000;
                        Log.d(TAG, "onServiceTime: diffTime=" + diffTime);
                    } else {
                        // A zero reply becomes an offset of 0 rather than staying -1, so
                        // timestamps stop being one second behind local time.
                        diffTime = 0;
                    }

                    // The same offset is also shared process-wide through ServerTimeOffset.
                    ServerTimeOffset.getInstance().setOffset(diffTime);
                }
            });
        }
    }

    /**
     * Reads RequestId from the Response object of the JSON reply, queues a log entry under the
     * numeric app id, then uploads pending logs on a new thread. A null response, a reply without
     * Response, a non-numeric app id or a null activity throws inside the try, and the catch skips
     * logging, so recognizeResult still reaches the listener.
     */
    private void log(a request, String response) {
        try {
            Map responseMap = new Gson().fromJson(response, Map.class);
            Map retMap = (Map) responseMap.get("Response");
            String requestId = (String) retMap.get("RequestId");

            String dateString = formater.format(new Date().getTime());
            AsrLog log = new AsrLog(dateString, // requestTime: String,
                    requestId, // requestId: String,
                    NetworkUtil.getNetworkName(getActivity().getApplicationContext()), // networkType: String,
                    2,  // resultCode: Int,
                    Build.VERSION.SDK_INT + "", // androidVersion: String,
                    request.c(), // audioDuration: Double,
                    com.tencent.cloud.qcloudasrsdk.a.c_2.a, // sdkVersion: String,
                    false, // end: Boolean,
                    ""); // crashMessage: String
            LogController.getInstance().addLog(log, Integer.parseInt(getAppId()), LogType.OneSentence);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogController.getInstance().uploadLogs();
                }
            }).start();
        } catch (Exception logException) {
            //Do nothing
        }
    }

    /**
     * Uses the given frequence instead of the stored one, with the stored filters and
     * convertNumMode, marks the source as a URL and rethrows any failure unchanged.
     */
    public void recognize(String url, com.tencent.cloud.qcloudasrsdk.a.a format, String frequence) throws Exception {
        try {
            com.tencent.cloud.qcloudasrsdk.b.b request = (com.tencent.cloud.qcloudasrsdk.b.b) com.tencent.cloud.qcloudasrsdk.b.b.w();
            request.V(url);
            request.X(format);
            request.T(com.tencent.cloud.qcloudasrsdk.a.d_2.QCloudSourceTypeUrl);
            request.O(frequence);
            request.P(filterDirty);
            request.Q(filterModal);
            request.R(filterPunc);
            request.M(convertNumMode);
            recognize(request);
        } catch (Exception e) {
            throw e;
        }
    }

    public void recognize(com.tencent.cloud.qcloudasrsdk.b.b request) throws Exception {
        // Replaces any credentials already on the request with this recognizer's.
        request.p(this.getSecretId());
        request.q(this.getSecretKey());

        //********************************创建请求任务********************************
        System.out.println("before recognize thread id:" + Thread.currentThread().getId() + " name:" +
                Thread.currentThread().getName());
        try {
            Log.d(TAG, "recognize: diffTime=" + diffTime);
            // Timestamp is local seconds plus diffTime; before the time reply arrives diffTime is
            // -1, so local 1000 gives 999.
            request.s(System.currentTimeMillis() / 1000 + diffTime);
            Log.d(TAG, "recognize: getTimestamp=" + request.i());
            paramsValidator.validate(request);//校验参数，如果参数有问题，则抛出异常
            // Passes this object, which implements b and its recognizeResult, and the secret key
            // to a new a.
            new a(request, this, this.getSecretKey()).execute(new String[0]);//启动识别任务
        } catch (Exception e) {
            throw e;
        } finally {
            System.out.println("finally recognize thread id:" + Thread.currentThread().getId() + " name:" +
                    Thread.currentThread().getName());
        }
    }

    /**
     * Uses every stored default, frequence included, marks the source as data, and wraps any
     * exception in a RuntimeException, so callers reach the original through getCause.
     */
    public void recognize(byte[] data, com.tencent.cloud.qcloudasrsdk.a.a format) throws Exception {

        try {
            com.tencent.cloud.qcloudasrsdk.b.b request = (com.tencent.cloud.qcloudasrsdk.b.b) com.tencent.cloud.qcloudasrsdk.b.b.w();

            request.N(data);
            request.X(format);
            request.T(com.tencent.cloud.qcloudasrsdk.a.d_2.QCloudSourceTypeData);
            request.O(frequence);
            request.P(filterDirty);
            request.Q(filterModal);
            request.R(filterPunc);
            request.M(convertNumMode);

            recognize(request);
        } catch (NullPointerException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            Log.e(TAG, "recognize finally");
        }
    }


    @Override
    public void recognizeResult(a request, String response, Exception e) {
        log(request, response);
        this.callback(response, e);
    }

    public void setCallback(MyQCloudOneSentenceRecognizerListener callback) {
        this.callback = callback;
    }

    /**
     * Affects only requests built after the call.
     */
    public void setDefaultParams(int filterDirty, int filterModal, int filterPunc, int convertNumMode, String frequence) {
        this.filterDirty = filterDirty;
        this.filterModal = filterModal;
        this.filterPunc = filterPunc;
        this.convertNumMode = convertNumMode;
        this.frequence = frequence;
    }

    /**
     * 设置录音service，并且绑定监听，如果录音结束，读取audioPath
     */
    private void setupAudioRecordService() {
        // conn is null only before the first setup or after clear, which keeps one binding per
        // connection object.
        if (conn == null) {
            conn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The recorder's callbacks are registered here, so limit checks and onStop
                    // work only after the connection is made.
                    audioMp3RecordService = ((QCloudAudioMp3RecoderService.b) service).a();

                    audioMp3RecordService.c(new QCloudAudioMp3RecoderService.c_2() {

                        //录音停止之后会自动回调
                        @Override
                        public void onStop(String path) {
                            Log.e(TAG, "audio path " + path);
                            // audioPath is kept so the audio path listener can receive it along
                            // with the result.
                            audioPath = path;

                            recognizeWithRecorData();
                        }

                        @Override
                        public void recordAudioData(int period, int duration, int length) {
                            //如果录音时长或长度达到最大值
                            Log.e(TAG, "duration " + duration + " length " + length);
                            // Duration 60 with length 500000 stops, and so does duration 30 with
                            // length 921600; duration 59 with length 921599 keeps recording.
                            if (duration >= maxAudioDuration || length >= maxAudionLength) {
                                // This runs inside the service callback and also sends
                                // didStopRecord; recognition then starts from onStop.
                                stopRecognizeWithRecorder();
                            }
                        }
                    });
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Once this is null, stopRecorder logs instead of calling the service.
                    audioMp3RecordService = null;
                }
            };
            bindAudioAudioService();
        }

    }

    /**
     * didStartRecord is sent before the recorder starts. An exception from starting, such as one
     * from a service not yet connected, is thrown on to the caller.
     */
    public void recognizeWithRecorder() throws Exception {

        // Uses the intent created while binding, which only the Activity constructor sets.
        getActivity().startService(intent);

        try {

            if (callback != null) {
                if (this.isMainThread()) {
                    callback.didStartRecord();
                } else {
                    c_2.a().post(new Runnable() {
                        public void run() {
                            callback.didStartRecord();
                        }
                    });
                }
            }
            // Recording starts only after didStartRecord has been sent or posted.
            audioMp3RecordService.d();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void stopRecognizeWithRecorder() {

        // The recorder is stopped before didStopRecord goes out; the result arrives later through
        // onStop and recognize.
        stopRecorder();

        if (callback != null) {
            if (this.isMainThread()) {
                callback.didStopRecord();
            } else {
                c_2.a().post(new Runnable() {
                    public void run() {
                        callback.didStopRecord();
                    }
                });
            }
        }
    }

    private void stopRecorder() {
        try {
            if (audioMp3RecordService != null) {
                // Failures from e() are printed and swallowed, so stopService below still runs.
                audioMp3RecordService.e();
            } else {
                Log.e(TAG, "stopRecorder: audioMp3RecordService=null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getActivity().stopService(intent);
    }

    /**
     * Keeps conn, so clear can still unbind the same connection later.
     */
    public void unBindAudioAudioService() {
        Activity mActivity = getActivity();
        if (conn != null && mActivity != null) {
            mActivity.unbindService(conn);
        }
    }

    /**
     * Unbinds and drops conn, so later clear or unBindAudioAudioService calls skip unbinding;
     * getActivity must be non-null here.
     */
    public void clear() {
        if (conn != null) {
            getActivity().unbindService(conn);
            conn = null;
        }
    }

    /**
     * Runs from onStop. It reads the whole file into one buffer, and the stream is closed on every
     * path. A failure to read or send the file reaches the listener as recognizeResult's exception.
     */
    private void recognizeWithRecorData() {

        FileInputStream fi = null;
        try {
            File audio = new File(audioPath);
            fi = new FileInputStream(audio);
            byte[] buffer = new byte[fi.available()];
            fi.read(buffer);

            this.recognize(buffer, com.tencent.cloud.qcloudasrsdk.a.a.QCloudAudioFormatMp3);
        } catch (Exception e) {
            e.printStackTrace();
            // Goes straight to callback, skipping log; a failed send arrives wrapped in the
            // RuntimeException from recognize(byte[], format).
            callback(null, e);
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
