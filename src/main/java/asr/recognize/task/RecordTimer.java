package asr.recognize.task;

/**
 * Times one recording: when it started, when it stopped and when the last slice was handed on.
 */
public class RecordTimer {
    private long startTime;
    private long stopTime;
    private long markTime;

    public void start() {
        startTime = System.currentTimeMillis();
        markTime = startTime;
        // A stopTime of 0 means not stopped; a new start clears the earlier stop.
        stopTime = 0;
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
    }

    public void mark() {
        markTime = System.currentTimeMillis();
    }
}
