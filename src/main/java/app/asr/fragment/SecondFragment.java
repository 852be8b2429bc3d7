/*
 * Runs one voice recognition at a time and turns its results into translated rows. A language tap
 * asks for the microphone permission, builds a RecognizeRequest and starts it on an AsrClient
 * created on first use. The client's callbacks arrive off the main thread and are posted through
 * handler. Each finished sentence is stored with its language, added as a row and translated;
 * partial text goes to the state line. Stopping is asynchronous: onRecordEnd later resets the
 * screen and starts any language tapped meanwhile, so activeLan, nextLan and request change only
 * on the main thread.
 */
package app.asr.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbenia.korean.english.translator.R;
import com.selbenia.korean.english.translator.activity.LargeTransResultActivity;
import com.selbenia.korean.english.translator.adapter.AsrAdapter;
import com.selbenia.korean.english.translator.trans.TranslateUtils;
import com.tbruyelle.rxpermissions3.RxPermissions;

import java.util.HashMap;
import java.util.Map;

import app.error.RecognizeException;
import app.error.ServiceException;
import app.listener.AudioCallback;
import app.listener.ResultListener;
import app.request.RecognizeRequest;
import app.request.ResultInfo;
import app.request.model.EngineConfig;
import app.request.model.EngineModelType;
import asr.session.AsrClient;
import audio.record.AudioRecorder;
import auth.sign.HmacSigner;
import m.xz.universal.base.BaseFragment;
import m.xz.universal.utils.ToastUtils;

/**
 * The voice conversation tab. Tapping a language starts real-time recognition in it (tapping it
 * again stops, tapping the other one switches); each recognized sentence becomes a row of
 * AsrAdapter and is translated into the other language.
 */
public class SecondFragment extends BaseFragment implements AsrAdapter.ItemClickListener {
    private RecyclerView recyclerView;
    private TextView tvLeftLan, tvRightLan, tvState;
    private AsrAdapter asrAdapter;
    private RxPermissions rxPermissions;
    /**
     * Recognition callbacks run on other threads; each one that touches views or fragment state is
     * posted here to run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Built on the first successful start and reused for every later recognition.
     */
    private AsrClient asrClient;
    /**
     * The running request, or null when idle; callbacks compare their request with it to drop
     * events from a run that has already ended.
     */
    private RecognizeRequest request;
    /** The language button of the running recognition, and the one to start once it has ended. */
    private TextView activeLan, nextLan;
    /** The language each sentence was spoken in, so a retry translates the same way. */
    private final Map<String, String> sentenceLan = new HashMap<>();

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_second;
    }

    @Override
    protected void initView(View view) {
        recyclerView = view.findViewById(R.id.recyclerview_asr);
        tvLeftLan = view.findViewById(R.id.tv_asr_left_lan);
        tvRightLan = view.findViewById(R.id.tv_asr_right_lan);
        tvState = view.findViewById(R.id.tv_asr_state);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        asrAdapter = new AsrAdapter(getContext(), this);
        recyclerView.setAdapter(asrAdapter);
        rxPermissions = new RxPermissions(this);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initClick() {
        tvLeftLan.setOnClickListener(this::onLanClick);
        tvRightLan.setOnClickListener(this::onLanClick);
    }

    private void onLanClick(View v) {
        TextView lan = (TextView) v;
        if (activeLan != null) {
            // Recording ends on its own thread; the other language starts once it has.
            nextLan = lan == activeLan ? null : lan;
            stopRecognize();
            return;
        }
        // The permission result arrives asynchronously; a refusal only shows a hint and nothing
        // starts.
        rxPermissions.request(Manifest.permission.RECORD_AUDIO).subscribe(granted -> {
            if (granted) {
                startRecognize(lan);
            } else {
                ToastUtils.show(getContext(), getString(R.string.second_hint2));
            }
        });
    }

    private void startRecognize(TextView lan) {
        try {
            if (asrClient == null) {
                // Creation can throw RecognizeException, which shows a failure toast and leaves
                // asrClient null, so the next tap tries again.
                asrClient = new AsrClient(requireContext().getApplicationContext(),
                        Integer.parseInt(getString(R.string.speech_app_id)), 0,
                        getString(R.string.speech_secret_id), new HmacSigner(getString(R.string.speech_secret_key)));
            }
        } catch (RecognizeException e) {
            ToastUtils.show(getContext(), getString(R.string.asr_failed));
            return;
        }
        String lanText = lan.getText().toString();
        // Only the button whose text equals to_lan_text picks EngineModelType16KEN; any other text
        // gets EngineModelType16K.
        EngineModelType model = getString(R.string.to_lan_text).equals(lanText)
                ? EngineModelType.EngineModelType16KEN : EngineModelType.EngineModelType16K;
        // Each run gets a fresh AudioRecorder and a new request, whose identity later tells this
        // run's callbacks from older ones.
        request = new RecognizeRequest.Builder()
                .setAudioSource(new AudioRecorder())
                .setEngineModel(new EngineConfig(model.getValue(), 0, 1))
                .build();
        // activeLan and request are set before start(), so callbacks for this run already match
        // the current state.
        activeLan = lan;
        asrAdapter.setCurLan(lanText);
        lan.setBackgroundResource(R.color.color_accent);
        tvState.setText(getString(R.string.asr_state_listening, lanText));
        // A new SentenceListener captures lanText, so sentences keep the language they were spoken
        // in even after a switch.
        asrClient.start(request, new SentenceListener(lanText), new RecordListener(), null, null);
    }

    private void stopRecognize() {
        // Does nothing when idle; otherwise it only asks the client to stop, and the screen
        // changes when onRecordEnd runs.
        if (asrClient != null && request != null) {
            asrClient.stop(request.getUuidHash());
        }
    }

    /**
     * Recording of the given request has ended: the screen goes back to idle, or the language
     * tapped meanwhile starts.
     */
    private void onRecordEnd(RecognizeRequest ended) {
        // Both onRecordStop and onFailure can end the same run; the first call clears request, so
        // the second is ignored, as are calls for a run that a newer one has replaced.
        if (ended != request) {
            return;
        }
        request = null;
        if (activeLan != null) {
            activeLan.setBackgroundResource(R.color.color_primary);
        }
        activeLan = null;
        tvState.setText(R.string.asr_state_idle);
        TextView lan = nextLan;
        nextLan = null;
        // A queued language starts only while the fragment is still attached; otherwise it is
        // dropped.
        if (lan != null && isAdded()) {
            startRecognize(lan);
        }
    }

    private void onSentence(String text, String lanText) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Keyed by sentence text, so the same text spoken again replaces the stored language.
        sentenceLan.put(text, lanText);
        // The row is added with an empty translation while it waits; the returned count is used as
        // the scroll position.
        int count = asrAdapter.setListData(text, "");
        recyclerView.scrollToPosition(count);
        translate(text);
    }

    private void translate(String text) {
        // The source language is looked up by the sentence text; both callbacks write into the row
        // with that same text.
        new TranslateUtils().translateText((AppCompatActivity) requireActivity(), sentenceLan.get(text), text,
                new TranslateUtils.TranslateResponse() {
                    @Override
                    public void onSuccess(String result) {
                        // An empty translation shows as failed, so it can be retried.
                        asrAdapter.setListData(text, TextUtils.isEmpty(result) ? "null" : result);
                    }

                    @Override
                    public void onError(String error) {
                        asrAdapter.setListData(text, "null");
                    }
                });
    }

    @Override
    public void clickEnlarge() {
        Intent intent = new Intent(getContext(), LargeTransResultActivity.class);
        intent.putExtra("transText", asrAdapter.getTransText());
        startActivity(intent);
    }

    @Override
    public void reTranslate(String origText) {
        // Puts the row back into the waiting state before asking again.
        asrAdapter.setListData(origText, "");
        translate(origText);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Clearing nextLan first means hiding the tab stops the run without starting a queued
            // language.
            nextLan = null;
            stopRecognize();
        }
    }

    @Override
    public void onDestroyView() {
        // As when hiding: end any run and drop the queued language before the view goes away.
        nextLan = null;
        stopRecognize();
        super.onDestroyView();
    }

    /**
     * Sentences (onEnd) become rows; partial text (onPartialResult) shows in the state line.
     */
    private class SentenceListener implements ResultListener {
        private final String lanText;

        SentenceListener(String lanText) {
            this.lanText = lanText;
        }

        @Override
        public void onText(RecognizeRequest request, String resultText) {
        }

        @Override
        public void onPartialResult(RecognizeRequest request, ResultInfo partial, int index) {
            handler.post(() -> {
                // Shown only for the current run and only when non-empty, so a late partial from a
                // stopped run cannot overwrite the idle text.
                if (request == SecondFragment.this.request && !TextUtils.isEmpty(partial.getText())) {
                    tvState.setText(partial.getText());
                }
            });
        }

        @Override
        public void onFailure(RecognizeRequest request, RecognizeException recognize, ServiceException error) {
            handler.post(() -> {
                // A failure also ends the run, so the screen resets and a queued language still
                // starts.
                ToastUtils.show(getContext(), getString(R.string.asr_failed));
                onRecordEnd(request);
            });
        }

        @Override
        public void onEnd(RecognizeRequest request, ResultInfo sentence, int sentenceIndex) {
            // The text is read on the callback thread; the row is added only if the fragment is
            // still attached when the post runs.
            String text = sentence.getText();
            handler.post(() -> {
                if (isAdded()) {
                    onSentence(text, lanText);
                }
            });
        }
    }

    /**
     * Ends the sentence when recording stops.
     */
    private class RecordListener implements AudioCallback {
        @Override
        public void onRecordStop(RecognizeRequest request) {
            handler.post(() -> onRecordEnd(request));
        }

        @Override
        public void onRecognizeStart(RecognizeRequest request, int voiceIndex) {
        }

        @Override
        public void onRecognizeFinish(RecognizeRequest request, int voiceIndex) {
        }

        @Override
        public void onVolume(RecognizeRequest request, int volume) {
        }

        @Override
        public void onAudioData(short[] data, int length) {
        }

        @Override
        public void onFlowStart(RecognizeRequest request, int voiceIndex) {
        }

        @Override
        public void onRecordStart(RecognizeRequest request) {
        }
    }
}
