/*
 * Wraps an AsrEngine and, when built, asks for the server time once so that the gap between server
 * and local clock, in seconds, is stored in the shared ServerTimeOffset instance. Recognition
 * start and stop calls go straight to the engine.
 */
package asr.session;

import android.content.Context;
import android.util.Log;

import com.tencent.cloud.qcloudasrsdk.c.d_2;
import com.tencent.cloud.qcloudasrsdk.c.e_2;
import com.tencent.cloud.qcloudasrsdk.common.ServerTimeOffset;

import app.listener.AudioCallback;
import app.listener.ResultListener;
import app.listener.SessionCallback;
import app.error.RecognizeException;
import app.request.RecognizeRequest;
import app.request.model.VadConfig;
import auth.sign.Signer;

import java.util.concurrent.CountDownLatch;

public class AsrClient {
    private final AsrEngine engine;
    private static final String logTag = "a";
    private long serviceTimeDiff;
    private static volatile boolean initialized;

    public AsrClient(Context context, int appid, int projectId, String secretId, Signer signer) throws RecognizeException {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // -1 marks the offset as unknown, and syncServiceTime only sends a request while it still
        // holds that value, so it must be set before the call.
        this.serviceTimeDiff = -1L;
        this.engine = new AsrEngine(context, appid, projectId, secretId, null, null, signer);
        syncServiceTime();
    }

    // Stores the offset in seconds between server time and local time.
    private void syncServiceTime() {
        if (this.serviceTimeDiff == -1) {
            d_2 timeRequester = new d_2();
            timeRequester.c();
            timeRequester.d(new e_2() {
                @Override
                public void onServiceTime(long serverTime) {
                    // A server time of zero is treated as no usable answer, and the offset falls
                    // back to zero, so -1 is never published from here.
                    if (serverTime != 0) {
                        // Example: server time 1000 s and a local clock of 995500 ms give 1000 -
                        // 995 = 5 seconds.
                        AsrClient.this.serviceTimeDiff = (serverTime - (System.currentTimeMillis() / 1000));
                        Log.d(AsrClient.logTag, "onServiceTime: diffTime=" + AsrClient.this.serviceTimeDiff);
                    } else {
                        AsrClient.this.serviceTimeDiff = 0L;
                    }
                    // Runs on both branches, so each answer replaces the offset held by the shared
                    // instance.
                    ServerTimeOffset.getInstance().setOffset(AsrClient.this.serviceTimeDiff);
                }
            });
        }
    }

    public static boolean isInitialized() { return initialized; }

    public void start(RecognizeRequest request, ResultListener resultListener, AudioCallback audioCallback, SessionCallback sessionCallback, VadConfig vadConfig) {
        this.engine.start(request, resultListener, audioCallback, sessionCallback, vadConfig);
    }

    public boolean stop(int sessionId) { return this.engine.stop(sessionId); }
}
