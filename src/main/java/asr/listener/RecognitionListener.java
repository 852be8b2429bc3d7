/*
 * Declares the callbacks a recording session reports through: start and end, raw audio blocks with
 * a length, flow and recognition starts keyed by voice id, level readings and errors.
 */
package asr.listener;

import audio.error.AudioRecognizeException;

/**
 * Per-session callbacks of the recording engine.
 */
public interface RecognitionListener {
    void onStart();
    void onAudioData(short[] audioData, int length);
    void onFirstFlow(boolean timedOut);
    void onNextFlow(boolean timedOut);
    void onFlowStart(String voiceId);
    void onRecognizeStart(String voiceId);
    void onNewVoiceId(String voiceId);
    void onError(AudioRecognizeException exception);
    void onLevel(int rms);
    void onEnd();
}
