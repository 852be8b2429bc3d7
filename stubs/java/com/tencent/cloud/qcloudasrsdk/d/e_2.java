// Stand-in: the cloud ASR SDK's listener told the path of the recorded audio file.
package com.tencent.cloud.qcloudasrsdk.d;

public interface e_2 {
    void a(String path);
}
