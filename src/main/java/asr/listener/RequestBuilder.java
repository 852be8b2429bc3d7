/*
 * Gathers recording settings through chained setters; build() passes the builder to the Request
 * constructor, which copies the values it uses, so later setter calls do not change a Request
 * already built.
 */
package asr.listener;

import audio.record.AudioSource;

/**
 * Collects the voice detection settings (durations in milliseconds) and the audio source for one
 * recording engine.
 */
public class RequestBuilder {
    /**
     * With no flow yet, this long without speech reports the first-flow timeout.
     */
    int headSilenceMs;
    /**
     * After a flow ends, this long without a new one reports the next-flow timeout.
     */
    int endpointTimeoutMs;
    int speechTimeoutMs;
    /**
     * A flow is ended at this length; it also sizes the flow buffer.
     */
    int totalTimeoutMs;
    /**
     * Speech must last this long before a flow starts.
     */
    int minSpeechMs;
    /**
     * Silence this long inside a flow ends it.
     */
    int tailSilenceMs;
    int protocolVersion;
    int sliceCount;
    /**
     * Multiplies each frame's RMS before the speech test; left at 0, no frame ever counts as
     * speech.
     */
    float gain;
    boolean vadFallback;
    boolean speechGate;
    boolean autoEndpoint;
    boolean debug;
    /**
     * Left null, startRecording() throws AUDIO_SOURCE_DATA_NULL.
     */
    AudioSource audioSource;

    public RequestBuilder setHeadSilenceMs(int headSilenceMs) {
        this.headSilenceMs = headSilenceMs;
        return this;
    }

    public RequestBuilder setEndpointTimeoutMs(int endpointTimeoutMs) {
        this.endpointTimeoutMs = endpointTimeoutMs;
        return this;
    }

    public RequestBuilder setSpeechTimeoutMs(int speechTimeoutMs) {
        this.speechTimeoutMs = speechTimeoutMs;
        return this;
    }

    public RequestBuilder setTotalTimeoutMs(int totalTimeoutMs) {
        this.totalTimeoutMs = totalTimeoutMs;
        return this;
    }

    public RequestBuilder setMinSpeechMs(int minSpeechMs) {
        this.minSpeechMs = minSpeechMs;
        return this;
    }

    public RequestBuilder setTailSilenceMs(int tailSilenceMs) {
        this.tailSilenceMs = tailSilenceMs;
        return this;
    }

    public RequestBuilder setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
        return this;
    }

    /**
     * Samples in one audio slice.
     */
    public RequestBuilder setSliceCount(int sliceCount) {
        this.sliceCount = sliceCount;
        return this;
    }

    public RequestBuilder setGain(float gain) {
        this.gain = gain;
        return this;
    }

    public RequestBuilder setVadFallback(boolean vadFallback) {
        this.vadFallback = vadFallback;
        return this;
    }

    public RequestBuilder setSpeechGate(boolean speechGate) {
        this.speechGate = speechGate;
        return this;
    }

    public RequestBuilder setAutoEndpoint(boolean autoEndpoint) {
        this.autoEndpoint = autoEndpoint;
        return this;
    }

    public RequestBuilder setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public RequestBuilder setAudioSource(AudioSource audioSource) {
        this.audioSource = audioSource;
        return this;
    }

    public Request build() {
        return new Request(this);
    }
}
