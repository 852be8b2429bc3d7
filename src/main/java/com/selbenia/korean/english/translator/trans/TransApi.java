/*
 * Builds a signed request for the translation API, sends it through HttpGet, and filters the
 * reply. A JSON reply carrying error_code goes to onError, while any other reply, including text
 * that is not JSON, goes to onSuccess unchanged on the main thread.
 */
package com.selbenia.korean.english.translator.trans;

import android.content.Context;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import app.codec.HexUtil;

/**
 * The web translation API: query q from one language code to another, signed with
 * MD5(appid + q + salt + key). A reply in the API's error form (error_code, error_msg) is an error.
 */
public class TransApi {
    private final String appid;
    private final String securityKey;

    public TransApi(String appid, String securityKey) {
        this.appid = appid;
        this.securityKey = securityKey;
    }

    public void getTransResult(String query, String from, String to, Context context, HttpGet.TransResult callback) {
        // The current time in milliseconds serves as the salt, so each call gets a new signature.
        String salt = String.valueOf(System.currentTimeMillis());
        // A LinkedHashMap keeps the parameters in insertion order in the URL.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", query);
        params.put("from", from);
        params.put("to", to);
        params.put("appid", appid);
        params.put("salt", salt);
        // The raw query is signed, before HttpGet URL-encodes it.
        params.put("sign", md5(appid + query + salt + securityKey));
        // A system property can point the request at another host.
        String host = System.getProperty("trans.api.url", "https://translate-api.example/api/trans/vip/translate");
        HttpGet.get(host, params, context, new HttpGet.TransResult() {
            @Override
            public void onSuccess(String json) {
                JSONObject reply = null;
                try {
                    // A parse failure leaves reply null, so the raw text is passed to onSuccess.
                    reply = new JSONObject(json);
                } catch (Exception ignored) {
                }
                if (reply != null && reply.has("error_code")) {
                    // Joined as error code then message, for example "54001 some message".
                    callback.onError(reply.optString("error_code") + " " + reply.optString("error_msg"));
                } else {
                    callback.onSuccess(json);
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    static String md5(String text) {
        try {
            return HexUtil.bytesToHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
