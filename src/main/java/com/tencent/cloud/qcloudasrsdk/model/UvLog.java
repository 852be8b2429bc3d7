/*
 * Usage record; Gson writes its appId under the JSON key appid.
 */
package com.tencent.cloud.qcloudasrsdk.model;

import com.google.gson.annotations.SerializedName;

public class UvLog extends LogRecord {

    @SerializedName("appid")
    private int appId;
    
    public UvLog() {}

    public int getAppId() {
        return appId;
    }
}
