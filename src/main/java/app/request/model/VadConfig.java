/*
 * Holds voice activity detection timing, gain and switch settings in an immutable object; the
 * private constructor leaves Builder as the only way to create one. Builder starts from fixed
 * defaults and lets callers override some of them, and build() copies its primitive fields, so
 * later builder changes never reach a config that was already built.
 */
package app.request.model;

public class VadConfig {
    ///AI start timeout
    private int totalTimeoutMs  ;
    ///Automatically Determine if the Activation Process Has Timed Out
    private  int headSilenceMs;
    ///Speech End to Stop Interaction
    private int speechTimeoutMs;
    ///End-to-End Timeout
    private int endpointTimeoutMs;


    ///AI Minimum Speech Time
    private int minSpeechMs;
    ///AI Throwing Text Silence Timeout
    private int tailSilenceMs;

    private float gain;



    ///Detector switch
    private boolean enableSpeechGate;



    ///Old dectectors, switches
    private  boolean enableVadFallback;
    ///Endpoint detection switches
    private boolean enableAutoEndpoint;



    private  boolean enableDebug;


    public int getTotalTimeoutMs() {
        return totalTimeoutMs;
    }

    public int getSpeechTimeoutMs() {
        return speechTimeoutMs;
    }

    public int getEndpointTimeoutMs() {
        return endpointTimeoutMs;
    }

    public int getHeadSilenceMs() {
        return headSilenceMs;
    }

    public int getMinSpeechMs() {
        return minSpeechMs;
    }

    public float getGain() {
        return gain;
    }

    public boolean isSpeechGate() {
        return enableSpeechGate;
    }

    public int getTailSilenceMs() {
        return tailSilenceMs;
    }

    public boolean isAutoEndpoint() {
        return enableAutoEndpoint;
    }

    public boolean isDebug() {
        return enableDebug;
    }

    public boolean isVadFallback() {
        return enableVadFallback;
    }

    /**
     * Parameter order differs from field order, with totalTimeoutMs fifth after minSpeechMs.
     * build() must pass values in exactly this order, because swapping adjacent ints would not
     * cause a compile error.
     */
    private  VadConfig(int headSilenceMs, int speechTimeoutMs, int endpointTimeoutMs, int minSpeechMs, int totalTimeoutMs, int tailSilenceMs, float gain,
        boolean enableSpeechGate, boolean enableVadFallback, boolean enableAutoEndpoint, boolean enableDebug) {
        this.headSilenceMs = headSilenceMs;
        this.speechTimeoutMs = speechTimeoutMs;
        this.endpointTimeoutMs = endpointTimeoutMs;
        this.minSpeechMs = minSpeechMs;
        this.gain = gain;
        this.tailSilenceMs = tailSilenceMs;
        this.enableSpeechGate = enableSpeechGate;
        this.enableVadFallback = enableVadFallback;
        this.enableAutoEndpoint= enableAutoEndpoint;
        this.enableDebug = enableDebug;
        this.totalTimeoutMs  = totalTimeoutMs;
    }

    public static class Builder {

        /**
         * These defaults apply to anything not overridden. Only totalTimeoutMs, headSilenceMs,
         * minSpeechMs, gain and the speech gate have setters, so speechTimeoutMs,
         * endpointTimeoutMs, tailSilenceMs and the fallback, endpoint and debug switches always
         * build with these values.
         */
        int totalTimeoutMs  = 5000;
        int headSilenceMs  = 1500;
        int speechTimeoutMs = 5000;
        int endpointTimeoutMs= 5000;
        int minSpeechMs =  80;
        int tailSilenceMs = 200;
        float gain  = 2.5f;

        boolean enableVadFallback = false;

        boolean enableSpeechGate = false;
        boolean enableAutoEndpoint = false;
        boolean enableDebug = false;
        public Builder() {
        }

        public Builder setTotalTimeoutMs(int totalTimeoutMs) {
            this.totalTimeoutMs = totalTimeoutMs;
            return this;
        }

        /**
         * Each call returns a new config from the current builder state, so one builder can
         * produce several configs.
         */
        public VadConfig build() {
            return new VadConfig( headSilenceMs,  speechTimeoutMs, endpointTimeoutMs,minSpeechMs,totalTimeoutMs, tailSilenceMs,gain,
                    enableSpeechGate, enableVadFallback, enableAutoEndpoint, enableDebug);
        }

        public Builder setHeadSilenceMs(int headSilenceMs) {
            this.headSilenceMs = headSilenceMs;
            return this;
        }

        public Builder setMinSpeechMs(int minSpeechMs) {
            this.minSpeechMs = minSpeechMs;
            return this;
        }

        /**
         * 增益等级(1-5)，超出范围的值被忽略
         */
        @Deprecated
        public Builder setGain(float gain) {
            // Both bounds are inclusive, so 1 and 5 are accepted. A value of 0.5f or 6f leaves the
            // current value in place, 2.5 by default, and NaN fails both tests and is ignored as
            // well.
            if (gain <= 5 && gain >= 1) {
                this.gain = gain;
            }
            return this;
        }
        public Builder setSpeechGate(boolean  speechGate) {
            this.enableSpeechGate = speechGate;
            return this;
        }


    }
}
