// Stand-in: the cloud ASR SDK's audio source types (the API's SourceType: 0 url, 1 data).
package com.tencent.cloud.qcloudasrsdk.a;

public enum d_2 {
    QCloudSourceTypeUrl(0),
    QCloudSourceTypeData(1);

    private final int value;

    d_2(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
