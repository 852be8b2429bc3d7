/*
 * Base type that AsrLog and UvLog extend.
 */
package com.tencent.cloud.qcloudasrsdk.model;

/**
 * Asr log记录
 */
public class LogRecord {

    public LogRecord() {
    }
}
