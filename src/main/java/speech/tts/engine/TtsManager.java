/*
 * Wraps one shared TextToSpeech engine and reports each utterance to the listener given with it.
 * speak files the listener under a fresh utterance id; the engine's progress callbacks hop to the
 * main thread, find the listener by that id and call it. release clears the shared instance, so a
 * later init builds a new engine.
 */
package speech.tts.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads text aloud through Android's TextToSpeech. getInstance() throws IllegalStateException
 * until init has been called, and again after release.
 */
public class TtsManager {
    private static TtsManager instance;

    private final TextToSpeech textToSpeech;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, TtsListener> listeners = new HashMap<>();
    /**
     * Only grows, so ids are unique for this instance: the first speak uses utterance_1, the next
     * utterance_2.
     */
    private int utteranceCount;

    private TtsManager(Context context) {
        textToSpeech = new TextToSpeech(context.getApplicationContext(), status -> {
        });
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                mainHandler.post(() -> {
                    // get, not remove: the listener must still be found when the same id later
                    // finishes or fails.
                    TtsListener listener = listeners.get(utteranceId);
                    if (listener != null) {
                        listener.onStart();
                    }
                });
            }

            @Override
            public void onDone(String utteranceId) {
                mainHandler.post(() -> {
                    TtsListener listener = listeners.remove(utteranceId);
                    if (listener != null) {
                        listener.onCompleted();
                    }
                });
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                // A stopped utterance, such as one cut off by a later speak, reports onCompleted
                // rather than onError.
                onDone(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                mainHandler.post(() -> {
                    TtsListener listener = listeners.remove(utteranceId);
                    if (listener != null) {
                        listener.onError();
                    }
                });
            }
        });
    }

    public static synchronized void init(Context context, String packageName) {
        // Later calls keep the existing engine and ignore their context.
        if (instance == null) {
            instance = new TtsManager(context);
        }
    }

    public static synchronized TtsManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("TtsManager.init was not called");
        }
        return instance;
    }

    public void setLanguage(Locale locale) {
        textToSpeech.setLanguage(locale);
    }

    /**
     * Speaks the text in place of what is still being spoken; the listener hears about this text.
     */
    public void speak(String text, TtsListener listener) {
        String utteranceId = "utterance_" + (++utteranceCount);
        listeners.put(utteranceId, listener);
        // If the engine refuses the request, the id is dropped and the listener is told of the
        // failure right here, on the caller's thread.
        if (textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) != TextToSpeech.SUCCESS) {
            listeners.remove(utteranceId);
            listener.onError();
        }
    }

    public void release() {
        synchronized (TtsManager.class) {
            // Only the current instance clears the field, so releasing an older engine leaves a
            // newer one in place; afterwards getInstance throws until init runs again.
            if (instance == this) {
                instance = null;
            }
        }
        textToSpeech.stop();
        textToSpeech.shutdown();
    }
}
