package speech.tts.engine;

/**
 * Told on the main thread when an utterance starts, fails or is done.
 */
public interface TtsListener {
    void onStart();

    void onError();

    /**
     * Also called when the utterance is stopped or interrupted.
     */
    void onCompleted();
}
