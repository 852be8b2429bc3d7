/*
 * Builds a query URL from the parameters, runs the request on a new thread with ten-second connect
 * and read timeouts, and reads the whole body as UTF-8. It then hands the result to the main
 * thread, where exactly one of onSuccess or onError is called.
 */
package com.selbenia.korean.english.translator.trans;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends a GET request off the main thread and answers on the context's main thread.
 */
public class HttpGet {

    public static void get(String host, Map<String, String> params, Context context, TransResult callback) {
        new Thread(() -> {
            String body = null;
            String error = null;
            try {
                // Keys go in as they are and values are URL-encoded, each pair followed by '&';
                // for example {q: "a b", from: "en"} gives host?q=a+b&from=en&.
                StringBuilder url = new StringBuilder(host).append('?');
                for (Map.Entry<String, String> param : params.entrySet()) {
                    url.append(param.getKey()).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Any status other than 200 is an error such as "HTTP 404", and the body is not
                // read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + connection.getResponseCode();
                } else {
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        // An empty body still gives the non-null string "", so it reaches
                        // onSuccess.
                        body = out.toString(StandardCharsets.UTF_8.name());
                    }
                }
                connection.disconnect();
            } catch (Exception e) {
                // A null exception message becomes the string "null".
                error = String.valueOf(e.getMessage());
            }
            // Copied to effectively final locals so the main-thread lambda can capture them.
            String json = body, message = error;
            ContextCompat.getMainExecutor(context).execute(() -> {
                if (json != null) {
                    callback.onSuccess(json);
                } else {
                    callback.onError(message);
                }
            });
        }).start();
    }

    public interface TransResult {
        void onSuccess(String json);

        void onError(String error);
    }
}
