// Stand-in: the cloud ASR SDK's one-sentence recognizer class, whose name the app uses as a log tag.
package com.tencent.cloud.qcloudasrsdk.d;

public class d_2 {
}
