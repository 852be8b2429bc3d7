// Stand-in: the cloud ASR SDK's audio formats of the one-sentence recognition.
package com.tencent.cloud.qcloudasrsdk.a;

public enum a {
    QCloudAudioFormatWav("wav"),
    QCloudAudioFormatMp3("mp3");

    private final String value;

    a(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
