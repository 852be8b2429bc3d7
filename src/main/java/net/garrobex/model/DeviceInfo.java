package net.garrobex.model;

import app.request.model.ServerProtocol;

/**
 * How recognition runs on this device: tasks at once, slice requests at once per task, the
 * request timeout (ms) sent to the server, the sample rate, the length of one audio slice (ms) and
 * the protocol.
 */
public class DeviceInfo {
    private final int threadCount;
    private final int maxSliceConcurrency;
    private final int timeout;
    private final int sampleRate;
    private final int sliceTimeMs;
    private final ServerProtocol serverProtocol;

    public DeviceInfo(int threadCount, int maxSliceConcurrency, int timeout, int sampleRate, int sliceTimeMs, ServerProtocol serverProtocol) {
        this.threadCount = threadCount;
        this.maxSliceConcurrency = maxSliceConcurrency;
        this.timeout = timeout;
        this.sampleRate = sampleRate;
        this.sliceTimeMs = sliceTimeMs;
        this.serverProtocol = serverProtocol;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public int getMaxSliceConcurrency() {
        return maxSliceConcurrency;
    }

    /**
     * Milliseconds. WssTask also uses this as the longest wait for outstanding ends after stop().
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Samples in one slice: 16000 Hz and 100 ms give 1600.
     */
    public int getSliceCount() {
        // Multiplying first keeps short slices exact: 8000 Hz and 30 ms give 240, where 30 / 1000
        // alone would be 0.
        return sampleRate * sliceTimeMs / 1000;
    }

    public ServerProtocol getServerProtocol() {
        return serverProtocol;
    }
}
