// Stand-in: the cloud ASR SDK's one-sentence recognition request (SentenceRecognition call).
package com.tencent.cloud.qcloudasrsdk.b;

import com.tencent.cloud.qcloudasrsdk.common.CommonParams;
import com.tencent.cloud.qcloudasrsdk.a.a;
import com.tencent.cloud.qcloudasrsdk.a.d_2;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class b extends CommonParams {
    /** The API takes at most 3 MB of audio data in one call. */
    public static final int MAX_DATA_LENGTH = 3 * 1024 * 1024;

    private String url;
    private byte[] data;
    private a format;
    private d_2 sourceType;
    private String engSerViceType;
    private int filterDirty;
    private int filterModal;
    private int filterPunc;
    private int convertNumMode;
    private final String usrAudioKey = UUID.randomUUID().toString();

    /** A request with the call's fixed values and a fresh nonce. */
    public static CommonParams w() {
        b request = new b();
        request.action = "SentenceRecognition";
        request.version = "2019-06-14";
        request.region = "ap-shanghai";
        request.service = "asr";
        request.host = "asr.example";
        request.nonce = new SecureRandom().nextInt(Integer.MAX_VALUE - 1) + 1;
        return request;
    }

    public long i() {
        return timestamp;
    }

    public void p(String secretId) {
        this.secretId = secretId;
    }

    public void q(String secretKey) {
        this.secretKey = secretKey;
    }

    public void s(long timestamp) {
        this.timestamp = timestamp;
    }

    public void M(int convertNumMode) {
        this.convertNumMode = convertNumMode;
    }

    public void N(byte[] data) {
        this.data = data;
    }

    public void O(String engSerViceType) {
        this.engSerViceType = engSerViceType;
    }

    public void P(int filterDirty) {
        this.filterDirty = filterDirty;
    }

    public void Q(int filterModal) {
        this.filterModal = filterModal;
    }

    public void R(int filterPunc) {
        this.filterPunc = filterPunc;
    }

    public void T(d_2 sourceType) {
        this.sourceType = sourceType;
    }

    public void V(String url) {
        this.url = url;
    }

    public void X(a format) {
        this.format = format;
    }

    @Override
    public Map getBodyParams() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ProjectId", 0);
        body.put("SubServiceType", 2);
        body.put("EngSerViceType", engSerViceType);
        body.put("SourceType", sourceType.getValue());
        body.put("VoiceFormat", format.getValue());
        body.put("UsrAudioKey", usrAudioKey);
        if (sourceType == d_2.QCloudSourceTypeUrl) {
            body.put("Url", url);
        } else {
            body.put("Data", Base64.getEncoder().encodeToString(data));
            body.put("DataLen", data.length);
        }
        body.put("FilterDirty", filterDirty);
        body.put("FilterModal", filterModal);
        body.put("FilterPunc", filterPunc);
        body.put("ConvertNumMode", convertNumMode);
        return body;
    }

    @Override
    public void checkParams() throws Exception {
        if (engSerViceType == null || engSerViceType.length() == 0) {
            throw new RuntimeException("InvalidParams:EngSerViceType paramter is not set");
        }
        if (format == null) {
            throw new RuntimeException("InvalidParams:VoiceFormat paramter is not set");
        }
        if (sourceType == null) {
            throw new RuntimeException("InvalidParams:SourceType paramter is not set");
        }
        if (sourceType == d_2.QCloudSourceTypeUrl && (url == null || url.length() == 0)) {
            throw new RuntimeException("InvalidParams:Url paramter is not set");
        }
        if (sourceType == d_2.QCloudSourceTypeData) {
            if (data == null || data.length == 0) {
                throw new RuntimeException("InvalidParams:Data paramter is not set");
            }
            if (data.length > MAX_DATA_LENGTH) {
                throw new RuntimeException("InvalidParams:Data is larger than 3MB");
            }
        }
    }
}
