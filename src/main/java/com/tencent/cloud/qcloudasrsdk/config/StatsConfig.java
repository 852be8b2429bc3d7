/*
 * Default base URL for statistics uploads; the qcloud.asr.stats.url system property overrides it.
 */
package com.tencent.cloud.qcloudasrsdk.config;

public class StatsConfig {
    public static String statsUrl = "http://telemetry.example";
}
