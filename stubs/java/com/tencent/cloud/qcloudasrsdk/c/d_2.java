// Stand-in: the cloud ASR SDK's server time query.
package com.tencent.cloud.qcloudasrsdk.c;

import com.google.gson.Gson;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** c() prepares the query, d(callback) sends it on its own thread and reports the server time. */
public class d_2 {
    private Request request;

    public void c() {
        String url = System.getProperty("qcloud.asr.time.url", "https://asr.example/server_time");
        request = new Request.Builder().url(url).get().build();
    }

    public void d(final e_2 callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long time = 0;
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    Map map = new Gson().fromJson(response.body().string(), Map.class);
                    time = ((Number) ((Map) map.get("Response")).get("ServerTime")).longValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onServiceTime(time);
            }
        }).start();
    }
}
