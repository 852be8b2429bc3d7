// Stand-in: the cloud ASR SDK's main-thread handler.
package com.tencent.cloud.qcloudasrsdk.d;

import android.os.Handler;
import android.os.Looper;

public class c_2 {
    public static Handler a() {
        return new Handler(Looper.getMainLooper());
    }
}
