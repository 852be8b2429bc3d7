/*
 * Builds the recognition client from the ids and credentials passed in plus static settings, then
 * forwards session start and stop calls to it. Thread count, concurrency, socket timeout, sample
 * rate, slice length and protocol form the device settings. Connect, read and write timeouts form
 * the auth settings.
 */
package asr.session;

import android.content.Context;

import app.listener.AudioCallback;
import app.listener.ResultListener;
import app.listener.SessionCallback;
import net.garrobex.RecognizeClient;
import net.garrobex.model.AuthInfo;
import net.garrobex.model.ClientConfig;
import net.garrobex.model.DeviceInfo;
import app.error.RecognizeException;
import app.request.RecognizeRequest;
import app.request.model.VadConfig;
import auth.sign.Signer;

public class AsrEngine {
    ClientConfig config;
    private final RecognizeClient recognizer;
    private final Signer signer;
    public AsrEngine(Context context, int appId, int projectId, String secretId, String secretKey, String token, Signer signer) throws RecognizeException {
        // AsrClient passes null for secretKey and token and supplies a Signer, which goes to the
        // client alongside this config.
        config = new ClientConfig(appId, projectId, secretId, secretKey, token);

        DeviceInfo deviceInfo = new DeviceInfo(app.config.ClientConfig.getThreadCount(), app.config.ClientConfig.getMaxConcurrency(), app.config.ClientConfig.getSocketTimeout(), app.config.ClientConfig.getSampleRate(), app.config.ClientConfig.getSliceTimeMs(), app.config.ClientConfig.getServerProtocol());
        AuthInfo authInfo = new AuthInfo(app.config.ClientConfig.getConnectTimeout(), app.config.ClientConfig.getReadTimeout(), app.config.ClientConfig.getWriteTimeout());
        this.recognizer = new RecognizeClient(context, config, authInfo, deviceInfo, signer);
        this.signer = signer;
    }

    public void start(RecognizeRequest request, ResultListener resultListener, AudioCallback audioCallback, SessionCallback sessionCallback, VadConfig vadConfig) {
        // A null VadConfig is replaced with the builder's defaults, so the client always receives
        // a non-null one.
        if (vadConfig == null) vadConfig = new VadConfig.Builder().build();

        recognizer.recognize(request, resultListener, audioCallback, sessionCallback, vadConfig);
    }

    /**
     * Returns whatever the client reports when asked to end the session with this id.
     */
    public boolean stop(int sessionId) { return recognizer.stopTask(sessionId); }
}
