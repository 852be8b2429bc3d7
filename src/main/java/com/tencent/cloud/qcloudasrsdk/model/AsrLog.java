/*
 * ASR log record with an end flag; true makes LogController.addLog upload at once instead of
 * waiting.
 */
package com.tencent.cloud.qcloudasrsdk.model;

public class AsrLog extends LogRecord {

    private final boolean end;

    public AsrLog(String requestTime, String requestId, String networkType, int resultCode, String androidVersion,
                  double audioDuration, String sdkVersion, boolean end, String crashMessage) {
        super();
        this.end = end;
    }

    public boolean isEnd() {
        return end;
    }
}
