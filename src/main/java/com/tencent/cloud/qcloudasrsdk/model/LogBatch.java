/*
 * Holds one app's records of one LogType. The list is copy-on-write, so LogController can iterate
 * it while other threads add, and getRecords hands out that live list, which the controller edits
 * directly.
 */
package com.tencent.cloud.qcloudasrsdk.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogBatch {

    private final LogType type;
    List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();
    private final int appId;

    public LogBatch(int appId, LogType type) {
        this.appId = appId;
        this.type = type;
    }

    public void addRecord(LogRecord record) {
        records.add(record);
    }

    public int size() {
        return records.size();
    }

    public int getAppId() {
        return appId;
    }

    public List<LogRecord> getRecords() {
        return records;
    }

    public LogType getType() {
        return type;
    }
}
