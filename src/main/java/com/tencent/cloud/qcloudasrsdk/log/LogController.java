/*
 * Collects SDK log records per app and type in memory and posts them as form data to a statistics
 * service. addLog is the entry point: usage records go out at once on a fresh thread through
 * uploadUv, while ASR records join a LogBatch and trigger uploadLogs when a record is marked as
 * the end or more than 20 are held. uploadLogs, clearUploaded and resetUploadState share the
 * uploading flag and the uploadingRecords snapshot under the controller's lock, so one round runs
 * at a time. In this code a batch loses records only when the server answers with code 1.
 */
package com.tencent.cloud.qcloudasrsdk.log;

import com.google.gson.Gson;
import com.tencent.cloud.qcloudasrsdk.config.StatsConfig;
import com.tencent.cloud.qcloudasrsdk.model.AsrLog;
import com.tencent.cloud.qcloudasrsdk.model.LogBatch;
import com.tencent.cloud.qcloudasrsdk.model.LogRecord;
import com.tencent.cloud.qcloudasrsdk.model.LogType;
import com.tencent.cloud.qcloudasrsdk.model.UvLog;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogController {
    private static final Logger logger = LoggerFactory.getLogger(LogController.class);

    /**
     * Volatile so that the unlocked first check in getInstance never sees a half-built controller.
     */
    private static volatile LogController instance = null;

    private final OkHttpClient httpClient;


    /**
     * Set while a round of uploads runs. uploadLogs, clearUploaded and resetUploadState hold this
     * controller's lock, so a UV upload's result waits for the round to end.
     */
    private boolean uploading;

    /**
     * One batch per appId and LogType, keyed by batchKey; Hashtable locks each single call.
     */
    private final Hashtable<String, LogBatch> batches;

    /**
     * Records copied from every batch when a round starts; while it is non-empty uploadLogs starts
     * no new round.
     */
    private final ArrayList<LogRecord> uploadingRecords;


    private LogController() {
        this.batches = new Hashtable<>();
        MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
        this.httpClient = new OkHttpClient();

        this.uploadingRecords = new ArrayList<>();
        this.uploading = false;
    }

    /**
     * Sums the record counts of all batches; batches of 15 and 6 records give 21.
     */
    private int totalLogCount() {
        int count = 0;
        Enumeration<LogBatch> enumeration = this.batches.elements();
        while (enumeration.hasMoreElements()) {
            count += enumeration.nextElement().size();
        }
        return count;
    }

    /**
     * Builds the map key, e.g. appId 42 with RealTime gives log_key42RealTime.
     */
    private String batchKey(int appId, LogType type) {
        return "log_key" + appId + type;
    }

    /**
     * Lazy singleton: the lock is taken only while no instance exists, and the second check stops
     * two threads that both saw null from each building one.
     */
    public static LogController getInstance() {
        if (instance == null) {
            synchronized (LogController.class) {
                if (instance == null) {
                    instance = new LogController();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the thread addLog starts, outside the controller lock; it takes the lock only in
     * clearUploaded or resetUploadState to end the round.
     */
    private void uploadUv(LogRecord record, int appId) {
        try {
            logger.info("QCloudLogController upload uv");
            // Throws ClassCastException unless the record is a UvLog; the catch below logs it and
            // resets the state.
            UvLog uvLog = (UvLog) record;

            // The system property, when set, replaces the configured base URL for this call.
            String url = System.getProperty("qcloud.asr.stats.url", StatsConfig.statsUrl) + "/sdk_common";
            Gson gson = new Gson();
            String content = gson.toJson(uvLog);
            FormBody.Builder formBodyBuild = new FormBody.Builder();
            formBodyBuild.add("data", content);
            FormBody formBody = formBodyBuild.build();
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.post(formBody);
            Request request = builder.build();

            Response response = this.httpClient.newCall(request).execute();

            if (null != response) {
                String message = response.body().string();
                logger.info("QCloudLogController response message " + message);
                // Gson reads JSON numbers in a plain Map as Double, hence the cast; a body without
                // code makes the unboxing throw NullPointerException, which the catch treats as a
                // failure.
                Map map = gson.fromJson(message, Map.class);
                int code = ((Double) map.get("code")).intValue();
                boolean requestSuccess = 1 == code;
                if (requestSuccess) {
                    logger.info("QCloudLogController upload uv result success appId:" + uvLog.getAppId());
                    clearUploaded();
                } else {
                    logger.info("QCloudLogController upload uv result fail appId:" + uvLog.getAppId());
                    resetUploadState();
                }
            } else {
                logger.info("QCloudLogController upload uv result request error");
                resetUploadState();
            }
        } catch (Exception e) {
            logger.info("QCloudLogController upload uv exception " + e);
            resetUploadState();
            e.printStackTrace();
        }
    }

    /**
     * Removes each snapshot record from whichever batches still hold it, then empties the snapshot
     * and ends the round; being synchronized it waits for a running uploadLogs.
     */
    private synchronized void clearUploaded() {
        for (LogRecord record : this.uploadingRecords) {
            Enumeration<LogBatch> enumeration = this.batches.elements();
            while (enumeration.hasMoreElements()) {
                LogBatch logBatch = enumeration.nextElement();
                List<LogRecord> records = logBatch.getRecords();
                if (records.contains(record)) {
                    records.remove(record);
                }
            }
        }
        this.uploadingRecords.clear();
        this.uploading = false;
    }

    /**
     * Ends the round without touching the batches, so unsent records go again next time.
     */
    private synchronized void resetUploadState() {
        this.uploading = false;
        this.uploadingRecords.clear();
    }

    /**
     * Starts a round once more than 20 records are held in total, so the 21st record triggers it.
     */
    private void flushIfFull() {
        if (this.totalLogCount() > 20) {
            this.uploadLogs();
        }
    }

    /**
     * ASRSDKUV records are sent at once; any other type is queued in its batch and must be an
     * AsrLog, or the cast below throws.
     */
    public void addLog(final LogRecord record, final int appId, final LogType type) {

        if (LogType.ASRSDKUV == type) {
            // Each usage record gets its own thread, so the caller never waits on that request.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        uploadUv(record, appId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            String key = batchKey(appId, type);
            LogBatch batch;
            // The first record for this appId and type creates its batch.
            if (!this.batches.containsKey(key)) {
                batch = new LogBatch(appId, type);
                this.batches.put(key, batch);
            } else {
                batch = this.batches.get(key);
            }

            AsrLog asrLog = (AsrLog) record;
            batch.addRecord(record);

            // An end record flushes right away; otherwise only the size check can start a round.
            // Either way the caller blocks while uploadLogs holds the lock and makes its requests.
            if (asrLog.isEnd()) {
                logger.info("QCloudLogController add log end");
                this.uploadLogs();
            } else {
                this.flushIfFull();
            }
        }
    }

    /**
     * Sends each batch in its own request, one after another, holding the controller lock for the
     * whole round.
     */
    public synchronized void uploadLogs() {
        Enumeration<LogBatch> enumeration = this.batches.elements();
        if (!enumeration.hasMoreElements()) {
            return;
        }

        // A round is already running or its snapshot is still set; these records wait for a later
        // round.
        if (this.uploading || this.uploadingRecords.size() > 0) {
            return;
        }

        this.uploading = true;
        // Records added to a batch after this snapshot are not in it, so the removeAll below
        // leaves them for a later round.
        Collection<LogBatch> values = this.batches.values();
        for (LogBatch batch : values) {
            List<LogRecord> records = batch.getRecords();
            for (LogRecord record : records) {
                this.uploadingRecords.add(record);
            }
        }

        while (enumeration.hasMoreElements()) {
            final LogBatch logBatch = enumeration.nextElement();
            try {
                String url = "";
                // Only RealTime and OneSentence have an endpoint; a None batch keeps an empty URL,
                // OkHttp rejects it with IllegalArgumentException, the catch logs it and the batch
                // keeps its records.
                switch (logBatch.getType()) {
                    case RealTime:
                        url = System.getProperty("qcloud.asr.stats.url", StatsConfig.statsUrl) + "/realtime_asr_log";
                        break;
                    case OneSentence:
                        url = System.getProperty("qcloud.asr.stats.url", StatsConfig.statsUrl) + "/onesentence_asr_log";
                        break;
                }

                // Payload is appid and records as JSON, sent in the form field data.
                Hashtable<String, Object> table = new Hashtable();
                table.put("appid", logBatch.getAppId());
                table.put("records", logBatch.getRecords());
                Gson gson = new Gson();
                String content = gson.toJson(table);
                FormBody.Builder formBodyBuild = new FormBody.Builder();
                formBodyBuild.add("data", content);
                FormBody formBody = formBodyBuild.build();
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.post(formBody);
                Request request = builder.build();
                logger.info("QCloudLogController upload log appId:" + logBatch.getAppId() + " count:" + logBatch.getRecords().size());
                Response response = this.httpClient.newCall(request).execute();

                if (null != response) {
                    String message = response.body().string();
                    logger.info("QCloudLogController response message " + message);
                    Map map = gson.fromJson(message, Map.class);
                    // Code 1 is success; any other code leaves the batch as it was.
                    int code = ((Double) map.get("code")).intValue();
                    boolean requestSuccess = (1 == code);
                    if (requestSuccess) {
                        logger.info("QCloudLogController upload log result success appId:" + logBatch.getAppId()
                                + " count:" + logBatch.getRecords().size());

                        // Only this batch's sent records go; the batches still to send keep theirs.
                        logBatch.getRecords().removeAll(this.uploadingRecords);
                    } else {
                        logger.info("QCloudLogController upload log result fail appId:" + logBatch.getAppId()
                                + " count:" + logBatch.getRecords().size());
                    }
                } else {
                    logger.info("QCloudLogController upload log result request error");
                }
            } catch (Exception e) {
                // Catching per batch lets the loop go on with the remaining batches.
                logger.info("QCloudLogController upload log exception " + e);
                e.printStackTrace();
            }
        }
        // A failed batch keeps its records for the next round; the snapshot stays until every
        // batch of this round has been tried, so a later success still removes what it sent.
        resetUploadState();
    }
}
