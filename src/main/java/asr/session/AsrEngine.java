package asr.session;

import android.content.Context;

import app.listener.AudioCallback;
import app.listener.ResultListener;
import app.listener.SessionCallback;
import net.garrobex.RecognizeClient;
import asr.session.client.model.AuthInfo;
import asr.session.client.model.ClientConfig;
import asr.session.client.model.DeviceInfo;
import asr.session.config.SdkDefaults;
import app.error.RecognizeException;
import app.request.RecognizeRequest;
import app.request.model.VadConfig;
import auth.sign.Signer;

public class AsrEngine {
    ClientConfig config;
    private final RecognizeClient recognizer;
    private final Signer options;
    /**
     * secretKey and token are stored as given. AsrClient passes null for both and relies on the
     * signer.
     */
    public AsrEngine(Context context, int appId, int projectId, String secretId, String secretKey, String token, Signer signer) throws RecognizeException {
        config = new ClientConfig(appId, projectId, secretId, secretKey, token);

        // Both constructors take their settings by position. Reordering these getters silently
        // swaps settings.
        DeviceInfo deviceInfo = new DeviceInfo(SdkDefaults.getRetryCount(), SdkDefaults.getMaxConcurrency(), SdkDefaults.getSocketTimeout(), SdkDefaults.getBufferSize(), SdkDefaults.getPollIntervalMs(), SdkDefaults.getServerProtocol());
        AuthInfo authInfo = new AuthInfo(SdkDefaults.getConnectTimeout(), SdkDefaults.getReadTimeout(), SdkDefaults.getWriteTimeout());
        this.recognizer = new RecognizeClient(context, config, authInfo, deviceInfo, signer);
        this.options = signer;
    }

    public void start(RecognizeRequest request, ResultListener resultListener, AudioCallback audioCallback, SessionCallback sessionCallback, VadConfig vadConfig) {
        // A null VadConfig is replaced by the builder's defaults, so the recognizer never receives
        // null.
        if (vadConfig == null) vadConfig = new VadConfig.Builder().build();

        recognizer.start(request, resultListener, audioCallback, sessionCallback, vadConfig);
    }

    public boolean isActive(int sessionId) { return recognizer.stopTask(sessionId); }
}
