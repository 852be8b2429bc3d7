package com.tencent.cloud.qcloudasrsdk.model;

public class AsrLog extends LogRecord {

    private final boolean end;

    public AsrLog(String sessionId, String voiceId, String networkType, int netWorkTime, String sourceName,
                  double proportion, String timeStamp, boolean end, String speechSpeed) {
        super();
        this.end = end;
    }

    /**
     * When true, LogController uploads all batches at once instead of waiting for the size
     * threshold.
     */
    public boolean isEnd() {
        return end;
    }
}
