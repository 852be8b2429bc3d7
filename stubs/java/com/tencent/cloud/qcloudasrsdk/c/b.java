// Stand-in: the cloud ASR SDK's listener of a one-sentence recognition request task.
package com.tencent.cloud.qcloudasrsdk.c;

public interface b {
    void recognizeResult(a request, String response, Exception e);
}
