/*
 * Holds the app id, secret id and secret key that a recognizer signs its requests with, plus an
 * optional Activity, and offers a check for whether the caller runs on the main thread. Both
 * constructors reject a null or empty app id, secret id or secret key with
 * IllegalArgumentException before storing anything, while the setters store any value unchecked.
 */
package com.selbenia.korean.english.translator.extend;

import android.app.Activity;
import android.os.Looper;

import com.tencent.cloud.qcloudasrsdk.util.ParamChecker;

public class MyQCloudBaseRecognizer {
    private String secretId;
    private String secretKey;
    private String appId;

    private Activity activity;

    /**
     * Compares the main Looper's thread with the current one; subclasses use it to decide whether
     * listener calls can run directly.
     */
    boolean isMainThread() {
        return (Looper.getMainLooper().getThread() == Thread.currentThread());
    }

    public Activity getActivity() {
        return activity;
    }

    public String getAppId() {
        return appId;
    }

    public String getSecretId() {
        return secretId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Leaves activity null, so getActivity returns null for objects built this way.
     */
    MyQCloudBaseRecognizer(String appId, String secretId, String secretKey) {
        if (ParamChecker.isNullOrEmpty(appId)) {
            throw new IllegalArgumentException("appId is null or empty");
        }

        if (ParamChecker.isNullOrEmpty(secretId)) {
            throw new IllegalArgumentException("secretId is null or empty");
        }

        if (ParamChecker.isNullOrEmpty(secretKey)) {
            throw new IllegalArgumentException("secretKey is null or empty");
        }

        this.appId = appId;
        this.secretId = secretId;
        this.secretKey = secretKey;
    }

    /**
     * The activity itself is not checked.
     */
    public MyQCloudBaseRecognizer(Activity activity, String appId, String secretId, String
            secretKey) {
        if (ParamChecker.isNullOrEmpty(appId)) {
            throw new IllegalArgumentException("appId is null or empty");
        }

        if (ParamChecker.isNullOrEmpty(secretId)) {
            throw new IllegalArgumentException("secretId is null or empty");
        }

        if (ParamChecker.isNullOrEmpty(secretKey)) {
            throw new IllegalArgumentException("secretKey is null or empty");
        }

        this.activity = activity;
        this.appId = appId;
        this.secretId = secretId;
        this.secretKey = secretKey;
    }
}
