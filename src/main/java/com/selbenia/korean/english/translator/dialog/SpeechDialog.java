/*
 * Runs one speech recognition per showing. The caller sets the title language and the listener
 * before showing. onCreateView builds the recognizer from credentials held in string resources,
 * picks the engine and posts the start of recording. The recognizer reports back through this
 * class's callbacks: didStartRecord and didStopRecord update the state line, and recognizeResult
 * parses the JSON reply and closes the dialog. The finish button ends recording early, and
 * onDestroy releases the recognizer.
 */
package com.selbenia.korean.english.translator.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.selbenia.korean.english.translator.R;
import com.selbenia.korean.english.translator.bean.OneSpeedResultBean;
import com.selbenia.korean.english.translator.extend.MyQCloudOneSentenceRecognizer;
import com.selbenia.korean.english.translator.extend.MyQCloudOneSentenceRecognizerListener;

/**
 * Records one sentence in the language of its title, has it recognized and hands the text to its
 * listener. An error reply closes it with nothing handed on.
 */
public class SpeechDialog extends DialogFragment implements MyQCloudOneSentenceRecognizerListener {

    private static final String TAG = "SpeechDialog";

    public interface OnAsrListener {
        void onAsr(String text);
    }

    /**
     * Read in onCreateView for both the title and the engine choice, so it must be set before the
     * dialog is shown.
     */
    private String titleLan = "";

    /**
     * May stay null; the recognized text is then dropped, but the dialog still closes.
     */
    private OnAsrListener onAsrListener;

    private MyQCloudOneSentenceRecognizer recognizer;

    private TextView tvState;

    private Button btnFinish;

    public void setTitleLan(String titleLan) {
        this.titleLan = titleLan;
    }

    public void setOnAsrListener(OnAsrListener onAsrListener) {
        this.onAsrListener = onAsrListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With cancelling off, back presses and outside touches are ignored, so the dialog ends
        // only through recognizeResult or a failed start of recording.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_speech, container, false);
        TextView tvTitle = view.findViewById(R.id.tv_speech_title);
        tvTitle.setText(getString(R.string.speech_title, titleLan));
        tvState = view.findViewById(R.id.tv_speech_state);
        btnFinish = view.findViewById(R.id.btn_speech_finish);
        // The lambda reads the recognizer only when clicked, so assigning it below this line is
        // fine.
        btnFinish.setOnClickListener(v -> recognizer.stopRecognizeWithRecorder());

        recognizer = new MyQCloudOneSentenceRecognizer(requireActivity(), getString(R.string.speech_app_id),
                getString(R.string.speech_secret_id), getString(R.string.speech_secret_key));
        // Routes the record events and the final result to this dialog's overrides.
        recognizer.setCallback(this);
        // The title names the language spoken: English or Korean.
        String engine = getString(R.string.to_lan_text).equals(titleLan) ? "16k_en" : "16k_ko";
        recognizer.setDefaultParams(0, 0, 0, 1, engine);

        // The recorder service connects through the main thread, so recording starts after it.
        new Handler(Looper.getMainLooper()).post(this::startRecording);
        return view;
    }

    private void startRecording() {
        try {
            // Any exception here ends the dialog without calling the listener.
            recognizer.recognizeWithRecorder();
        } catch (Exception e) {
            Log.e(TAG, "recording failed", e);
            // Allowing state loss keeps the dismissal from throwing if the activity has already
            // saved its state.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void recognizeResult(MyQCloudOneSentenceRecognizer recognizer, String result, Exception exception) {
        String text = null;
        // The reply is parsed only when no exception came with it and a result string is present.
        if (exception == null && result != null) {
            OneSpeedResultBean bean = new Gson().fromJson(result, OneSpeedResultBean.class);
            // A reply without a Response part leaves text null, so it is logged as unrecognized.
            if (bean.getResponse() != null) {
                text = bean.getResponse().getResult();
            }
        }
        if (text == null) {
            Log.e(TAG, "nothing recognized: " + result, exception);
        } else if (onAsrListener != null) {
            onAsrListener.onAsr(text);
        }
        // Reached on success and failure alike, so every result closes the dialog.
        dismissAllowingStateLoss();
    }

    @Override
    public void didStartRecord() {
        tvState.setText(R.string.speech_listening);
    }

    @Override
    public void didStopRecord() {
        tvState.setText(R.string.speech_recognizing);
        // Once recording has stopped, the finish button is disabled so that a stop is not
        // requested again while the reply is awaited.
        btnFinish.setEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The recognizer is created in onCreateView, so it is null if the dialog is destroyed
        // before its view was made.
        if (recognizer != null) {
            recognizer.clear();
        }
    }
}
