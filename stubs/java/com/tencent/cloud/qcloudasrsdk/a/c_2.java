// Stand-in: the cloud ASR SDK's version constants.
package com.tencent.cloud.qcloudasrsdk.a;

public class c_2 {
    public static final String a = "2.0.0";
}
