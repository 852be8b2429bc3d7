// Stand-in: the speech SDK's device authorization, which signs a request digest for a licensed
// device. No device is licensed here, so the authorization it gives is empty.
package com.tencent.iot.speech.asr;

import android.content.Context;

public class QCloudAuthorizeUtil {

    public static String getAuthInfo(Context context, String digest) {
        return "";
    }
}
