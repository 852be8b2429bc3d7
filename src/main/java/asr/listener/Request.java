package asr.listener;

import app.config.ClientConfig;
import app.log.LogUtil;
import audio.buffer.AudioFlowManager;
import audio.callback.FlowListener;
import audio.error.AudioRecognizeException;
import audio.error.ErrorCode;
import audio.record.AudioSource;
import audio.token.TokenGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The recording engine. A thread reads the AudioSource in 20 ms frames and tells speech from
 * silence by the frame's level after gain. Speech lasting minSpeechMs starts a voice flow (with
 * those frames); tailSilenceMs of silence, or a flow reaching totalTimeoutMs, ends it. Flow audio
 * goes to the AudioFlowManager in slices of sliceCount samples, so the FlowListener gets each
 * slice and the flow's end. No speech within headSilenceMs of the start is the first flow
 * timeout; no new flow within endpointTimeoutMs after one ended is the next flow timeout. The
 * RecognitionListener hears: onStart, each frame (onAudioData, onLevel with its RMS), a new flow
 * (onNewVoiceId, onFlowStart, onRecognizeStart with its voice id; onFirstFlow(false) for the first),
 * the timeouts (onFirstFlow(true), onNextFlow(true)), a read failure (onError) and onEnd.
 */
public class Request {
    private static final Logger LOG = LoggerFactory.getLogger(Request.class);
    /**
     * At 16000 Hz a 20 ms frame is 320 samples.
     */
    private static final int FRAME_MS = 20;
    /** Frames louder than this (dB below full scale, after gain) are speech. */
    private static final double SPEECH_LEVEL_DB = -40;

    private final int headSilenceMs;
    private final int endpointTimeoutMs;
    private final int speechTimeoutMs;
    private final int totalTimeoutMs;
    private final int minSpeechMs;
    private final int tailSilenceMs;
    private final int sliceCount;
    private final float gain;
    private final boolean speechGate;
    private final AudioSource audioSource;
    /** The rate the AudioRecorder records at. */
    private final int sampleRate = ClientConfig.getSampleRate();
    private final AudioFlowManager audioFlowManager;

    private RecognitionListener listener;
    /**
     * Written by stopRecording on any thread and read by the recording loop, so it must stay
     * volatile.
     */
    private volatile boolean recording;

    /**
     * slice, sliceFill and voiceId are touched only by the recording thread; voiceId is null
     * between flows.
     */
    private final short[] slice;
    private int sliceFill;
    private String voiceId;

    Request(RequestBuilder builder) {
        headSilenceMs = builder.headSilenceMs;
        endpointTimeoutMs = builder.endpointTimeoutMs;
        speechTimeoutMs = builder.speechTimeoutMs;
        totalTimeoutMs = builder.totalTimeoutMs;
        minSpeechMs = builder.minSpeechMs;
        tailSilenceMs = builder.tailSilenceMs;
        sliceCount = builder.sliceCount;
        gain = builder.gain;
        speechGate = builder.speechGate;
        audioSource = builder.audioSource;
        slice = new short[sliceCount];
        // Room for the longest flow plus the speech that started it.
        audioFlowManager = new AudioFlowManager(sliceCount, sampleRate * (totalTimeoutMs + minSpeechMs + 1000) / 1000);
    }

    public AudioFlowManager getAudioFlowManager() {
        return audioFlowManager;
    }

    /**
     * Whether the task ends recognition after the server has heard no words for
     * getSilentDetectTimeout() milliseconds.
     */
    public boolean isSilentDetectEnabled() {
        return speechGate;
    }

    public int getSilentDetectTimeout() {
        return speechTimeoutMs;
    }

    public void setRecognitionListener(RecognitionListener listener) {
        this.listener = listener;
    }

    public void setFlowListener(FlowListener listener) {
        audioFlowManager.setListener(listener);
    }

    /**
     * Starts the source on the caller's thread, so a source that fails to start throws here.
     */
    public synchronized void startRecording() throws AudioRecognizeException {
        if (recording) {
            throw new AudioRecognizeException(ErrorCode.AUDIO_RECORD_MULTI_START);
        }
        if (audioSource == null) {
            throw new AudioRecognizeException(ErrorCode.AUDIO_SOURCE_DATA_NULL);
        }
        // The source starts before recording is set, so a start that throws leaves the engine
        // stopped and a later start may try again.
        audioSource.start();
        recording = true;
        // setRecognitionListener must have been called first; the listener is used without a null
        // check here and on the recording thread.
        listener.onStart();
        new Thread(this::record, "asr-record").start();
    }

    /**
     * Returns at once; the recording thread ends the open flow, stops the source and calls onEnd.
     */
    public void stopRecording() {
        recording = false;
    }

    private void record() {
        // E.g. 16000 × 20 / 1000 = 320 samples; never below 1 at very low rates.
        int frameSize = Math.max(1, sampleRate * FRAME_MS / 1000);
        short[] buffer = new short[frameSize];
        ArrayDeque<short[]> leading = new ArrayDeque<>();
        int speechMs = 0, silenceMs = 0, flowMs = 0, waitMs = 0;
        boolean anyFlow = false, timedOut = false;
        try {
            while (recording) {
                int read = audioSource.read(buffer, frameSize);
                // A negative read ends the recording; onEnd still follows from the finally block.
                if (read < 0) {
                    LogUtil.error(LOG, "audio source read failed: " + read);
                    listener.onError(new AudioRecognizeException(ErrorCode.AUDIO_SOURCE_DATA_NULL));
                    break;
                }
                if (read == 0) {
                    // Nothing was read yet, so wait half a frame (10 ms) rather than spin.
                    Thread.sleep(FRAME_MS / 2);
                    continue;
                }
                // Copied because buffer is reused, while frames stay in leading and go to the
                // listener and the flow.
                short[] frame = Arrays.copyOf(buffer, read);
                // Duration comes from the samples actually read: 320 samples at 16000 Hz is 20 ms,
                // and a short read of 100 samples counts as 6 ms.
                int ms = read * 1000 / sampleRate;
                double rms = rms(frame) * gain;
                // Level in dB below full scale: an RMS of 32768 × 10^-2 ≈ 328 is -40 dB. An
                // all-zero frame gives log10(0) = -infinity, so it is never speech. A gain of 0
                // makes every frame silent.
                boolean speech = 20 * Math.log10(rms / 32768) > SPEECH_LEVEL_DB;
                listener.onAudioData(frame, read);
                // Gain can push the RMS past the 16-bit range, so the level is clamped.
                listener.onLevel((int) Math.min(rms, 32767));
                if (voiceId == null) {
                    // Each frame counts as FRAME_MS when trimming. After three speech frames
                    // (speechMs 60) the last three stay; after a silent frame only that frame
                    // stays.
                    leading.addLast(frame);
                    // Counts only the current unbroken run; one silent frame resets it.
                    speechMs = speech ? speechMs + ms : 0;
                    // Only the frames of the current run of speech lead the flow.
                    while (leading.size() * FRAME_MS > Math.max(speechMs, FRAME_MS)) {
                        leading.removeFirst();
                    }
                    // With minSpeechMs 0, the first frame starts a flow, speech or not.
                    if (speechMs >= minSpeechMs) {
                        voiceId = TokenGenerator.generateToken(System.currentTimeMillis());
                        audioFlowManager.addFlow(voiceId);
                        listener.onNewVoiceId(voiceId);
                        listener.onFlowStart(voiceId);
                        // Only the first flow of this recording reports onFirstFlow(false).
                        if (!anyFlow) {
                            listener.onFirstFlow(false);
                        }
                        anyFlow = true;
                        listener.onRecognizeStart(voiceId);
                        // The leading speech frames open the flow, so its start is not cut off.
                        for (short[] f : leading) {
                            append(f);
                        }
                        leading.clear();
                        // The leading speech counts toward totalTimeoutMs.
                        flowMs = speechMs;
                        silenceMs = 0;
                        waitMs = 0;
                    } else if (!timedOut) {
                        // waitMs is reset when a flow starts, so after a flow it measures the time
                        // since that flow ended.
                        waitMs += ms;
                        if (!anyFlow && waitMs >= headSilenceMs) {
                            timedOut = true;
                            listener.onFirstFlow(true);
                        } else if (anyFlow && waitMs >= endpointTimeoutMs) {
                            timedOut = true;
                            listener.onNextFlow(true);
                        }
                    }
                } else {
                    append(frame);
                    flowMs += ms;
                    silenceMs = speech ? 0 : silenceMs + ms;
                    // Either condition closes the flow. speechMs is reset, so the next flow needs
                    // a new run of minSpeechMs.
                    if (silenceMs >= tailSilenceMs || flowMs >= totalTimeoutMs) {
                        endFlow();
                        speechMs = 0;
                    }
                }
            }
        } catch (InterruptedException e) {
            LogUtil.info(LOG, "recording interrupted");
        } finally {
            // Runs after a stop, a read failure or an interrupt. The open flow is finished,
            // recording is cleared so startRecording works again, the source stops on this thread,
            // and onEnd always comes last.
            if (voiceId != null) {
                endFlow();
            }
            recording = false;
            audioSource.stop();
            listener.onEnd();
        }
    }

    /**
     * Splits frames across slices: with sliceCount 640 and 320-sample frames, every second frame
     * completes a slice. sliceCount must be above 0, or no sample is ever copied.
     */
    private void append(short[] frame) {
        int offset = 0;
        while (offset < frame.length) {
            int n = Math.min(frame.length - offset, sliceCount - sliceFill);
            System.arraycopy(frame, offset, slice, sliceFill, n);
            sliceFill += n;
            offset += n;
            if (sliceFill == sliceCount) {
                feedSlice();
            }
        }
    }

    private void feedSlice() {
        // Copied because slice is refilled at once; the last slice of a flow may be shorter than
        // sliceCount.
        short[] data = Arrays.copyOf(slice, sliceFill);
        sliceFill = 0;
        audioFlowManager.feed(voiceId, data, 0, data.length);
    }

    private void endFlow() {
        // The unfilled tail goes out before finish, so no audio of the flow is lost.
        if (sliceFill > 0) {
            feedSlice();
        }
        audioFlowManager.finish(voiceId);
        voiceId = null;
    }

    private static double rms(short[] frame) {
        double sum = 0;
        for (short s : frame) {
            sum += (double) s * s;
        }
        // Frames are never empty here, since zero-length reads are skipped before this is called.
        return Math.sqrt(sum / frame.length);
    }
}
