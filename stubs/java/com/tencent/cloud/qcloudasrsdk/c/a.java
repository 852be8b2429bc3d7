// Stand-in: the cloud ASR SDK's one-sentence recognition request task (signed POST to the cloud API).
package com.tencent.cloud.qcloudasrsdk.c;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.tencent.cloud.qcloudasrsdk.util.Tc3Signer;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class a extends AsyncTask<String, Void, String> {
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private final com.tencent.cloud.qcloudasrsdk.b.b params;
    private final b listener;
    private Exception exception;
    private double audioDuration;

    public a(com.tencent.cloud.qcloudasrsdk.b.b params, b listener, String secretKey) {
        this.params = params;
        this.listener = listener;
    }

    /** The audio duration (ms) the reply reports, 0 before it arrives. */
    public double c() {
        return audioDuration;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", CONTENT_TYPE);
            headers.put("Host", params.getHost());
            String body = Tc3Signer.toJson2(params.getBodyParams());
            String authorization = Tc3Signer.sign(headers, params);
            String url = System.getProperty("qcloud.asr.sentence.url", "https://" + params.getHost() + "/");
            Request request = new Request.Builder().url(url)
                    .header("Host", params.getHost())
                    .header("Authorization", authorization)
                    .header("X-TC-Action", params.getAction())
                    .header("X-TC-Version", params.getVersion())
                    .header("X-TC-Region", params.getRegion())
                    .header("X-TC-Timestamp", String.valueOf(params.getTimestamp()))
                    .post(RequestBody.create(MediaType.parse(CONTENT_TYPE), body))
                    .build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                String text = response.body().string();
                Map reply = (Map) new Gson().fromJson(text, Map.class).get("Response");
                if (reply != null && reply.get("AudioDuration") instanceof Number) {
                    audioDuration = ((Number) reply.get("AudioDuration")).doubleValue();
                }
                return text;
            }
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        listener.recognizeResult(this, response, exception);
    }
}
