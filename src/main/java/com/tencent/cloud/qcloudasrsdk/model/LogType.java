/*
 * ASRSDKUV records upload immediately; the other types are batched per app.
 */
package com.tencent.cloud.qcloudasrsdk.model;

public enum LogType {
    None,

    RealTime,

    OneSentence,

    ASRSDKUV
}
