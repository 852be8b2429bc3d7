// Stand-in: the cloud ASR SDK's common request parameters (the values a TC3-signed cloud API call carries).
package com.tencent.cloud.qcloudasrsdk.common;

import java.util.Map;

public abstract class CommonParams {
    protected String action;
    protected String version;
    protected String region;
    protected String service;
    protected String host;
    protected String secretId;
    protected String secretKey;
    protected long timestamp;
    protected int nonce;

    public String getAction() {
        return action;
    }

    public String getVersion() {
        return version;
    }

    public String getRegion() {
        return region;
    }

    public String getService() {
        return service;
    }

    public String getHost() {
        return host;
    }

    public String getSecretId() {
        return secretId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getNonce() {
        return nonce;
    }

    /** The JSON body of the request, a new mutable map on each call, always in the same order. */
    public abstract Map getBodyParams();

    /** Checks the parameters of the call itself; throws when one is missing or out of range. */
    public abstract void checkParams() throws Exception;
}
