// Stand-in: the cloud ASR SDK's holder of the offset (seconds) between server time and local time.
package com.tencent.cloud.qcloudasrsdk.common;

public class ServerTimeOffset {
    private static final ServerTimeOffset instance = new ServerTimeOffset();

    private volatile long offset;

    public static ServerTimeOffset getInstance() {
        return instance;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
