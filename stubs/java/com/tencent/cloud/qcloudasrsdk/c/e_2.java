// Stand-in: the cloud ASR SDK's server time callback.
package com.tencent.cloud.qcloudasrsdk.c;

public interface e_2 {
    /** Server time in epoch seconds, 0 when it could not be had. */
    void onServiceTime(long time);
}
