/*
 * Holds process-wide client settings as static defaults that are exposed only through getters, so
 * every caller sees the same fixed values unless this class is edited.
 */
package app.config;

import app.request.model.ServerProtocol;

public class ClientConfig {
    /** global params */
    private static int threadCount = 2;
    private static int maxConcurrency = 5;
    private static ServerProtocol serverProtocol = ServerProtocol.ServerProtocolWSS;
    private static int  sampleRate = 16000;
    /* http params */
    /** 读超时 5秒 */
    private static int socketTimeout = 5000;
    /** 连接超时 */
    private static int connectTimeout = 3000;
    /**
     * Copied once from socketTimeout during class initialization, so both read 5000; nothing links
     * the two afterwards.
     */
    private static int readTimeout = socketTimeout;
    /** 写超时 5秒 */
    private static int writeTimeout = 5000;
    private static int sliceTimeMs = 100;



    public static int getConnectTimeout() {
        return connectTimeout;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }

    public static int getSocketTimeout() {
        return socketTimeout;
    }

    public static int getWriteTimeout() {
        return writeTimeout;
    }

    public static int getSampleRate() {
        return sampleRate;
    }

    public static int getSliceTimeMs() {
        return sliceTimeMs;
    }

    public static int getThreadCount() {
        return threadCount;
    }

    public static int getMaxConcurrency() {
        return maxConcurrency;
    }

    public static ServerProtocol getServerProtocol() {
        return serverProtocol;
    }
}
