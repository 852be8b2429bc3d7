package asr.listener;

import audio.error.AudioRecognizeException;

/**
 * Per-session callbacks. onResult receives an AudioRecognizeException rather than text.
 */
public interface RecognitionListener {
    void onStart();
    void onAudioData(short[] audioData, int length);
    void onSpeechChanged(boolean isSpeaking);
    void onVadChanged(boolean isVadActive);
    void onText(String text);
    void onPartialResult(String text);
    void onFinalResult(String text);
    void onResult(AudioRecognizeException exception);
    void onError(int errorCode);
    void onEnd();
}
