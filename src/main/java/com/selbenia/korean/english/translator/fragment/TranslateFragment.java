/*
 * Runs the main translation screen: text comes in from the clipboard, an input activity, voice
 * recognition, the camera activity or a history tap, is shown in etInput, and is sent through
 * transText to TranslateUtils. The source direction is carried as a label string in
 * tvSpeechOrigLan, which the swap animations rewrite and which transText, text-to-speech and
 * history inserts all read. Translation and speech counters kept in SpUtils decide when a
 * full-screen ad or a rate dialog is shown. Successful results are saved to a "translate" table
 * through DbUtils and re-read into the history list after each insert or delete.
 */
package com.selbenia.korean.english.translator.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tbruyelle.rxpermissions3.RxPermissions;
import com.selbenia.korean.english.translator.R;
import com.selbenia.korean.english.translator.activity.InputActivity;
import com.selbenia.korean.english.translator.activity.LargeTransResultActivity;
import com.selbenia.korean.english.translator.activity.MainActivity;
import com.selbenia.korean.english.translator.activity.TakePhotoActivity;
import com.selbenia.korean.english.translator.adapter.HistoryAdapter;
import com.selbenia.korean.english.translator.dialog.RateDialog;
import com.selbenia.korean.english.translator.dialog.SpeechDialog;
import com.selbenia.korean.english.translator.dialog.VipDialog;
import com.selbenia.korean.english.translator.trans.TranslateUtils;
import com.selbenia.korean.english.translator.utils.ChapingAdUtils;

import speech.tts.engine.TtsListener;
import speech.tts.engine.TtsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import m.xz.universal.base.BaseFragment;
import m.xz.universal.db.DbQueryListener;
import m.xz.universal.db.DbResultListener;
import m.xz.universal.db.DbUtils;
import m.xz.universal.db.TranslateBean;
import m.xz.universal.utils.ClipboardUtils;
import m.xz.universal.utils.DensityUtils;
import m.xz.universal.utils.ShareUtils;
import m.xz.universal.utils.SpUtils;
import m.xz.universal.utils.ToastUtils;

/**
 * Must be attached to a MainActivity, because onAttach casts its context to that type.
 */
public class TranslateFragment extends BaseFragment {

    /**
     * View references looked up in initView; the click and callback code below assumes they are
     * already assigned.
     */
    private ImageView ivChangeLan,ivClearContent,ivClipInput,ivAudioInput,ivCameraInput,ivPlayAudioState
            ,ivResultPlayState,ivCopyResult,ivLargeResult,ivShareResult,ivFailedRefresh;

    /**
     * Spinner for the retry icon, built once by initTryAgainAnim and started again on each retry
     * tap.
     */
    private RotateAnimation refreshAnim;

    /**
     * Direction flag flipped on every language swap; the swap animations read it at their midpoint
     * to decide which label text each side gets.
     */
    private boolean changeLan=false;

    /**
     * etInput is a plain TextView, not an editor: tapping it opens InputActivity, and edited text
     * comes back through onActivityResult.
     */
    private TextView tvOrigLan,tvTransLan,etInput,tvSpeechOrigLan,tvSpeechResultLan,tvTransResult;

    private RecyclerView recyclerViewHistory;

    private LinearLayout llInput,llPlayAudio,llResultSpeech,llTransResultParent,llTransFailed;

    /**
     * onActivityResult acts only when a request code arrives with its matching result code, input
     * with input and camera with camera.
     */
    private static int INPUT_REQUEST_CODE=1001;
    public static int INPUT_RESULT_CODE=1002;
    private static int CAMERA_REQUEST_CODE=2001;
    public static int CAMERA_RESULT_CODE=2002;

    private RelativeLayout rlContentToll,rlInputContainer;

    private ProgressBar progressBarPlay,pbBarPlayResult;

    /**
     * In-memory copy of the history rows, refilled by queryHistory and scanned by insertResult to
     * skip duplicates.
     */
    private List<TranslateBean> translateHistoryList;

    private HistoryAdapter historyAdapter;

    /**
     * Text that the ad path translates once the ad finishes, so every caller of translateFromAD
     * stores its text here first.
     */
    private String inputResult;

    private MainActivity parentActivity;

    private RxPermissions rxPermissions;

    @Override
    protected void initClick() {

        ivChangeLan.setOnClickListener(v->{
            swapLanguage(v);
        });

        ivClipInput.setOnClickListener(v->{
            pasteFromClipboard(v);
        });

        ivAudioInput.setOnClickListener(v->{
           startVoiceInput(v);
        });

        ivCameraInput.setOnClickListener(v->{
            checkCameraPermission(v);
        });

        etInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current text goes out under "input_content", and the edited text is read
                // back under "trans_content" in onActivityResult.
                Intent intent=new Intent(getContext(),InputActivity.class);
                intent.putExtra("input_content",etInput.getText().toString().trim());
                androidx.core.app.ActivityOptionsCompat activityOptionsCompat=androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),etInput,"input_content");
                startActivityForResult(intent, INPUT_REQUEST_CODE,activityOptionsCompat.toBundle());
            }
        });

        ivClearContent.setOnClickListener(v->{
            clearInput(v);
        });

        llPlayAudio.setOnClickListener(v->{
            requestInputPlayPermission(v);
        });

        llResultSpeech.setOnClickListener(v->{
            requestResultPlayPermission(v);
        });

        ivCopyResult.setOnClickListener(v->{
            copyResult(v);
        });

        ivLargeResult.setOnClickListener(v->{
            openLargeResult(v);
        });

        ivShareResult.setOnClickListener(v->{
            shareResult(v);
        });

        llTransFailed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The retry only runs when the spinner exists; both transText callbacks cancel the
                // spinner when the request ends.
                if(refreshAnim!=null){
                    ivFailedRefresh.startAnimation(refreshAnim);

                    // Retries whatever text is showing now, and it goes straight to transText, so
                    // this path neither counts toward nor triggers the ad counter.
                    String content=etInput.getText().toString().trim();

                    transText(content);
                }

            }
        });

    }

    /**
     * Copies the visible result text, trimmed, and confirms with a toast.
     */
    private void copyResult(View v) {
        ClipboardUtils.copyText(getContext(),tvTransResult.getText().toString().trim());
        ToastUtils.show(getContext(),getString(R.string.tran_hint6));
    }

    private void shareResult(View v) {

        ShareUtils.shareText(getContext(),tvTransResult.getText().toString().trim());

    }

    /**
     * Asks for the network, audio and wifi permissions before speaking the translated text;
     * RxPermissions emits true only when all of them are granted.
     */
    private void requestResultPlayPermission(View v) {

        rxPermissions.request(
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE)
                .subscribe(aBoolean ->{
                    onResultPlayPermission(aBoolean);
                });

    }

    /**
     * Type 1 makes playTextToSpeed read tvTransResult with the result-language label; a denial
     * only shows a toast.
     */
    private void onResultPlayPermission(Boolean aBoolean) throws Throwable {

        if(aBoolean){
            playTextToSpeed(1);
        }else {
            ToastUtils.show(getContext(),getString(R.string.first1_hint1));
        }

    }

    /**
     * Voice input is for VIP users only; everyone else gets the VIP dialog and no permission
     * request is made.
     */
    private void startVoiceInput(View v) {

        boolean isVip=SpUtils.isVip(getContext());

        if(isVip){
            rxPermissions.request(Manifest.permission.RECORD_AUDIO)
                    .subscribe(aBoolean -> {
                        onRecordPermissionResult(aBoolean);
                    });
        }else {
            VipDialog vipDialog = new VipDialog();
            vipDialog.setVipValue(1,"audio",false);
            vipDialog.show(getChildFragmentManager());

        }

    }

    /**
     * Same permission set as the result playback, but it leads to speaking the input text.
     */
    private void requestInputPlayPermission(View v) {
        rxPermissions.request(
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE)
                .subscribe(aBoolean ->{
                    onInputPlayPermission(aBoolean);
                });

    }

    private void onInputPlayPermission(Boolean aBoolean) throws Throwable{

        if(aBoolean){
            // Type 0 makes playTextToSpeed read etInput with the source-language label.
            playTextToSpeed(0);
        }else {
            ToastUtils.show(getContext(),getString(R.string.first1_hint1));
        }

    }

    private void checkCameraPermission(View v) {

        rxPermissions.request(Manifest.permission.CAMERA)
                .subscribe(aBoolean -> {
                    startCameraCapture(aBoolean);
                });

    }

    /**
     * Opens the camera activity only when the camera permission was granted, passing the current
     * source label under "ocr_lan"; the recognised text returns as "camera_content".
     */
    private void startCameraCapture(Boolean aBoolean) throws Throwable {

        if(aBoolean){
            Intent intent=new Intent(getContext(),TakePhotoActivity.class);
            intent.putExtra("ocr_lan",tvSpeechOrigLan.getText().toString());
            startActivityForResult(intent,CAMERA_REQUEST_CODE);

        }else {
            ToastUtils.show(getContext(),getString(R.string.second_hint2));
        }

    }

    /**
     * Puts the screen back in its empty state: blank input and result, tool row and result panel
     * hidden, input buttons shown.
     */
    private void clearInput(View v) {

        etInput.setText("");
        tvTransResult.setText("");
        rlContentToll.setVisibility(View.GONE);
        llInput.setVisibility(View.VISIBLE);
        llTransResultParent.setVisibility(View.GONE);

    }

    /**
     * The dialog is titled with the current source label, and its recognition callback feeds
     * onSpeechRecognized.
     */
    private void onRecordPermissionResult(Boolean aBoolean) throws Throwable {

        if(aBoolean){

            SpeechDialog speechDialog=new SpeechDialog();
            speechDialog.setTitleLan(tvSpeechOrigLan.getText().toString());
            speechDialog.show(getChildFragmentManager(),"speech");

            speechDialog.setOnAsrListener(s -> {

                onSpeechRecognized(s);

            });

        }else {
            ToastUtils.show(getContext(),getString(R.string.second_hint2));
        }
    }

    /**
     * Empty recognition results are dropped, so the screen keeps its old state; otherwise the text
     * is shown and translated at once.
     */
    private void onSpeechRecognized(String s) {

        if(TextUtils.isEmpty(s)){
            return;
        }

        etInput.setText(s);
        rlContentToll.setVisibility(View.VISIBLE);
        llInput.setVisibility(View.GONE);

        // Goes straight to transText, so voice input bypasses the translation counter and ad that
        // other input paths use.
        transText(s);

    }

    /**
     * An empty clipboard does nothing; otherwise the text is shown and routed through the
     * ad-counting path.
     */
    private void pasteFromClipboard(View v) {

        String content=ClipboardUtils.getClipText(getContext());

        if(TextUtils.isEmpty(content)){
            return;
        }

        etInput.setText(content);
        // Must be set before translateFromAD, since the ad branch later translates inputResult
        // rather than the argument.
        inputResult=content;
        rlContentToll.setVisibility(View.VISIBLE);
        llInput.setVisibility(View.GONE);

        translateFromAD(content);

    }

    /**
     * Shows the current result, trimmed, in a separate full-screen activity under the key
     * "transText".
     */
    private void openLargeResult(View v) {

        Intent intent=new Intent(getContext(), LargeTransResultActivity.class);
        intent.putExtra("transText",tvTransResult.getText().toString().trim());
        startActivity(intent);

    }

    /**
     * Toggles the direction flag and starts the icon rotation and both label slides together; the
     * left slide's end callback re-translates the current input.
     */
    private void swapLanguage(View v) {

        if(changeLan){
            changeLan=false;
        }else {
            changeLan=true;
        }

        rotateAnim();
        leftViewToRightAnim();
        rightViewToLeftAnim();

    }

    /**
     * Uses the stored count from before this call: 0 translates and stores 1, 1 translates and
     * stores 2, 2 loads an ad instead, and the count only rises to 3 if the ad reports code 0.
     */
    @SuppressLint("MissingPermission")
    private void translateFromAD(String content) {

        int  transTimes=SpUtils.getTransTimes(getContext());

        // every second translation (after the first) is preceded by an ad
        if(transTimes==0||transTimes%2!=0){
            SpUtils.setTransTimes(getContext(),transTimes+1);
            transText(content);
        }else {
            // Nothing is translated here; onTransAdResult does it after the ad callback, using
            // inputResult.
            loadTransAd();
        }

    }

    /**
     * Turns the swap icon a half turn in 300 ms; each call starts again from 0 degrees, so the
     * icon ends at 180 every time.
     */
    private void rotateAnim() {

        RotateAnimation rotateAnimation=new RotateAnimation(0,180, Animation.RELATIVE_TO_SELF,
                0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        rotateAnimation.setDuration(300);//设置动画持续周期
        rotateAnimation.setRepeatCount(0);//设置重复次数
        rotateAnimation.setFillAfter(true);//动画执行完后是否停留在执行完的状态

        ivChangeLan.startAnimation(rotateAnimation);

    }

    /**
     * Slides the source label right by 20 (through DensityUtils.dp2px) plus 200 pixels and then
     * back, because repeat count 1 with REVERSE plays the move once forward and once backward, 600
     * ms in all.
     */
    private void leftViewToRightAnim() {

        if(tvOrigLan==null||getContext()==null){
            return;
        }

       TranslateAnimation  translateAnimationLeft=new TranslateAnimation(0,DensityUtils.dp2px(getContext(),20)+200,0,0);
       translateAnimationLeft.setDuration(300);
        // The single repeat is what makes onAnimationRepeat fire at the far point, where the label
        // text is swapped out of sight of its old place.
        translateAnimationLeft.setRepeatCount(1);
        translateAnimationLeft.setFillAfter(true);
        translateAnimationLeft.setRepeatMode(Animation.REVERSE);

        translateAnimationLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs after the label has slid back; copying its text into tvSpeechOrigLan is
                // what changes the direction that transText, speech and history inserts read.
                if(tvSpeechOrigLan==null||tvOrigLan==null||etInput==null){
                    return;
                }

                tvSpeechOrigLan.setText(tvOrigLan.getText().toString());

                String content=etInput.getText().toString().trim();

                // Re-translates the existing input in the new direction; empty input is ignored by
                // transText.
                transText(content);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

                if(tvOrigLan!=null){
                    if(changeLan){
                        tvOrigLan.setText(getString(R.string.to_lan_text));
                    }else {
                        tvOrigLan.setText(getString(R.string.from_lan_text));
                    }
                }

            }
        });

        if(tvOrigLan!=null){
            tvOrigLan.startAnimation(translateAnimationLeft);
        }

    }

    /**
     * Mirror of leftViewToRightAnim for the target label, sliding it left by the same distance and
     * back.
     */
    private void rightViewToLeftAnim() {

        if(tvTransLan==null||getContext()==null){
            return;
        }

        TranslateAnimation translateAnimationRight=new TranslateAnimation(0,-(DensityUtils.dp2px(getContext(),20)+200),0,0);
        translateAnimationRight.setDuration(300);
        translateAnimationRight.setRepeatCount(1);
        translateAnimationRight.setFillAfter(true);
        translateAnimationRight.setRepeatMode(Animation.REVERSE);

        translateAnimationRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Only copies the target label into tvSpeechResultLan; translation is started by the
            // left animation alone, so one swap sends one request.
            @Override
            public void onAnimationEnd(Animation animation) {

                if(tvSpeechResultLan==null||tvTransLan==null){
                    return;
                }

                tvSpeechResultLan.setText(tvTransLan.getText().toString());

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

                if(tvTransLan!=null){
                    if(changeLan){
                        tvTransLan.setText(getString(R.string.from_lan_text));
                    }else {
                        tvTransLan.setText(getString(R.string.to_lan_text));
                    }
                }

            }
        });

        if(tvTransLan!=null){
            tvTransLan.startAnimation(translateAnimationRight);
        }

    }

    /**
     * Type 0 speaks the input text and any other value speaks the translated result; each shows
     * its own progress bar until the engine reports it has started.
     */
    private void playTextToSpeed(int type) {

        try {
            if(type==0){
                progressBarPlay.setVisibility(View.VISIBLE);

                // The locale follows the label: text equal to the to-language string selects
                // Locale.UK, and anything else selects Locale.KOREAN.
                if(getString(R.string.to_lan_text).equals(tvSpeechOrigLan.getText().toString())){
                    TtsManager.getInstance().setLanguage(Locale.UK);
                }else {
                    TtsManager.getInstance().setLanguage(Locale.KOREAN);
                }

                TtsManager.getInstance().speak(etInput.getText().toString().trim(), new TtsListener() {
                    @Override
                    public void onStart() {
                        ivPlayAudioState.setImageDrawable(getResources().getDrawable(R.mipmap.iv_collect_playing));
                        progressBarPlay.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onCompleted() {
                        ivPlayAudioState.setImageDrawable(getResources().getDrawable(R.mipmap.voice_play));

                        // The speech counter is read before it is raised: a stored 0 becomes 1
                        // with no ad, 1 becomes 2 with an ad, 2 becomes 3 with none, so an ad
                        // follows every second completed playback.
                        int speechTimes=SpUtils.getSpeechTimes(getContext());

                        SpUtils.setSpeechTimes(getContext(),speechTimes+1);

                        if(speechTimes!=0&&speechTimes%2!=0){
                            loadSpeedAd();
                        }

                    }
                });
            }else {

                // Result playback shows state through the icon background, while input playback
                // swaps the image drawable.
                pbBarPlayResult.setVisibility(View.VISIBLE);

                if(getString(R.string.to_lan_text).equals(tvSpeechResultLan.getText().toString())){
                    TtsManager.getInstance().setLanguage(Locale.UK);
                }else {
                    TtsManager.getInstance().setLanguage(Locale.KOREAN);
                }

                TtsManager.getInstance().speak(tvTransResult.getText().toString(), new TtsListener() {
                    @Override
                    public void onStart() {
                        ivResultPlayState.setBackground(getResources().getDrawable(R.mipmap.tran_esult_playing));
                        pbBarPlayResult.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onCompleted() {
                        ivResultPlayState.setBackground(getResources().getDrawable(R.mipmap.trans_result_voice));

                        int speechTimes=SpUtils.getSpeechTimes(getContext());

                        SpUtils.setSpeechTimes(getContext(),speechTimes+1);

                        if(speechTimes!=0&&speechTimes%2!=0){
                            loadSpeedAd();
                        }

                    }
                });

            }
        }catch (IllegalStateException e){

            // If the engine throws IllegalStateException, it is initialised with this package name
            // and the same type is played again through a recursive call.
            TtsManager.init(getContext(),getContext().getPackageName());
            playTextToSpeed(type);

        }

    }

    /**
     * Starts the speech labels as copies of the title labels, then installs the history click
     * handlers.
     */
    @Override
    protected void initData() {

        tvSpeechOrigLan.setText(tvOrigLan.getText().toString());
        tvSpeechResultLan.setText(tvTransLan.getText().toString());

        historyAdapter.setOnItemClickListener(new HistoryAdapter.ItemClickListener() {
            @Override
            public void onItemClick(TranslateBean itemBean) {

                // Restores both the stored text and its stored result directly, without sending a
                // new request.
                inputResult=itemBean.getStrOrigin();
                etInput.setText(inputResult);
                rlContentToll.setVisibility(View.VISIBLE);
                llInput.setVisibility(View.GONE);
                llTransResultParent.setVisibility(View.VISIBLE);
                tvTransResult.setText(itemBean.getStrResult());

                // Rows saved without a source label keep the current direction.
                if(TextUtils.isEmpty(itemBean.getOriginLan())){
                    return;
                }

                // When the row's label differs from the current one, the same swap as swapLanguage
                // runs; its end callback then re-translates the text, and insertResult skips it
                // because it is already in the history.
                if(!tvSpeechOrigLan.getText().toString().equals(itemBean.getOriginLan())){
                    if(changeLan){
                        changeLan=false;
                    }else {
                        changeLan=true;
                    }
                    rotateAnim();
                    leftViewToRightAnim();
                    rightViewToLeftAnim();
                }

            }

            @Override
            public void onItemLongClick(TranslateBean itemBean) {

                // Deletes the row whose id column matches this item, and re-reads the history only
                // when the delete succeeds.
                DbUtils.delete(getContext(), "translate", "id",
                        new String[]{String.valueOf(itemBean.getId())}, new DbResultListener() {
                            @Override
                            public void onSuccess(String message) {
                                queryHistory();
                            }

                            @Override
                            public void onMessage(String message) {

                            }
                        });

            }
        });

    }

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_translate;
    }

    /**
     * Binds every view, attaches the history adapter, creates the permission helper, loads the
     * history and builds the retry spinner.
     */
    @Override
    protected void initView(View view) {

        rlInputContainer=view.findViewById(R.id.rl_layout_container);
        tvOrigLan=view.findViewById(R.id.tv_title_sel_origin_lan);
        tvTransLan=view.findViewById(R.id.tv_title_sel_result_lan);
        ivChangeLan=view.findViewById(R.id.iv_main_trans_change);
        etInput=view.findViewById(R.id.et_trans_input);
        llInput=view.findViewById(R.id.ll_content_input);
        ivClipInput=view.findViewById(R.id.iv_clip_input);
        ivAudioInput=view.findViewById(R.id.iv_audio_input);
        ivCameraInput=view.findViewById(R.id.iv_camera_input);
        rlContentToll=view.findViewById(R.id.rl_content_tool);
        ivClearContent=view.findViewById(R.id.iv_clear_content);
        progressBarPlay=view.findViewById(R.id.progressbar_play_audio);
        pbBarPlayResult=view.findViewById(R.id.progressbar_play_result_audio);
        ivPlayAudioState=view.findViewById(R.id.iv_play_audio_state);
        llPlayAudio=view.findViewById(R.id.ll_play_audio);
        tvSpeechOrigLan=view.findViewById(R.id.tv_speech_orig_lan);
        llResultSpeech=view.findViewById(R.id.ll_play_audio_result_parent);
        ivResultPlayState=view.findViewById(R.id.iv_play_audio_result_state);
        tvSpeechResultLan=view.findViewById(R.id.tv_speech_result_lan);
        tvTransResult=view.findViewById(R.id.tv_trans_result);
        llTransResultParent=view.findViewById(R.id.ll_result_parent);
        ivCopyResult=view.findViewById(R.id.iv_copy_result_content);
        ivLargeResult=view.findViewById(R.id.iv_fill_result_content);
        ivShareResult=view.findViewById(R.id.iv_share_result_content);
        llTransFailed=view.findViewById(R.id.ll_trans_failed);
        ivFailedRefresh=view.findViewById(R.id.iv_failed_refresh);

        recyclerViewHistory=view.findViewById(R.id.recyclerview_history);
        recyclerViewHistory.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter must exist before queryHistory, whose callback hands rows to it, and before
        // initData attaches its click listener.
        historyAdapter=new HistoryAdapter(getContext());
        recyclerViewHistory.setAdapter(historyAdapter);
        // Built from this fragment so the permission requests are tied to it.
        rxPermissions=new RxPermissions(this);

        queryHistory();

        initTryAgainAnim();


    }

    /**
     * Returns early without data or before the views are bound, so a cancelled activity changes
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(data==null||etInput==null||rlContentToll==null||llInput==null){
            return;
        }

        if(requestCode==INPUT_REQUEST_CODE&&resultCode== INPUT_RESULT_CODE){

            String input=data.getStringExtra("trans_content");

            if(TextUtils.isEmpty(input)){
                return;
            }

            // Stored before translateFromAD for the same reason as in pasteFromClipboard.
            inputResult=input;

            etInput.setText(input);

            if(!TextUtils.isEmpty(input)){
                rlContentToll.setVisibility(View.VISIBLE);
                llInput.setVisibility(View.GONE);
            }else {
                llTransResultParent.setVisibility(View.GONE);
                rlContentToll.setVisibility(View.GONE);
                llInput.setVisibility(View.VISIBLE);
            }

            translateFromAD(input);
        }else if(requestCode==CAMERA_REQUEST_CODE&&resultCode==CAMERA_RESULT_CODE){
            // Camera text takes the same path as typed text: show it, store it in inputResult,
            // then route it through the ad counter.
            String content=data.getStringExtra("camera_content");

            if(TextUtils.isEmpty(content)){
                return;
            }

            inputResult=content;

            etInput.setText(content);
            rlContentToll.setVisibility(View.VISIBLE);
            llInput.setVisibility(View.GONE);

            translateFromAD(content);
        }
    }

    /**
     * Empty text is ignored. Otherwise the result panel is opened before the request, and the
     * current source label is sent as the language of the text.
     */
    private void transText(String content) {

        if(TextUtils.isEmpty(content)){
            return;
        }

        llTransResultParent.setVisibility(View.VISIBLE);

        new TranslateUtils().translateText((androidx.appcompat.app.AppCompatActivity) getActivity(), tvSpeechOrigLan.getText().toString(), content, new TranslateUtils.TranslateResponse() {
            @Override
            public void onSuccess(String result) {

                llTransFailed.setVisibility(View.GONE);

                if(refreshAnim!=null){
                    refreshAnim.cancel();
                }

                tvTransResult.setText(result);

                // Only successful translations reach the history table.
                insertResult(content,result);

                // The rate dialog is considered only for users who have not rated, only when the
                // stored translation count is even, and only if SpUtils.canShowRate allows it.
                boolean rate=SpUtils.isRated(getContext());

                if(!rate&&SpUtils.getTransTimes(getContext())%2==0){
                    boolean show=SpUtils.canShowRate(getContext());
                    if(show){
                        RateDialog rateDialog=new RateDialog();
                        rateDialog.show(getChildFragmentManager());
                    }
                }

            }

            @Override
            public void onError(String errorMsg) {

                // Failure shows the retry row and clears any earlier result, so stale text cannot
                // be copied or spoken.
                llTransFailed.setVisibility(View.VISIBLE);
                tvTransResult.setText("");

                if (refreshAnim != null) {
                    refreshAnim.cancel();
                }

            }

        });
    }

    /**
     * Without a host activity no ad loads and no translation happens either, because
     * onTransAdResult is never reached.
     */
    private void loadTransAd() {

        if(parentActivity==null){
            return;
        }

        ChapingAdUtils.getInstance().loadAd(parentActivity,adResult -> {

            onTransAdResult(adResult);

        });

    }

    /**
     * Only code 0 raises the translation counter; any other code still translates, but leaves the
     * count even, so the next translateFromAD call tries an ad again.
     */
    private void onTransAdResult(int code) {
        if(code==0){
            int transTimes=SpUtils.getTransTimes(getContext());
            SpUtils.setTransTimes(getContext(),transTimes+1);
        }
        transText(inputResult);
    }

    /**
     * Loads a full-screen ad after speech; the callback ignores the result.
     */
    private void loadSpeedAd() {

        if(parentActivity==null){
            return;
        }

        ChapingAdUtils.getInstance().loadAd(parentActivity,adResult -> {



        });

    }

    /**
     * Reads all history rows, newest id first, into translateHistoryList and the adapter; a null
     * result leaves both as they were.
     */
    private void queryHistory() {

        if(translateHistoryList==null){
            translateHistoryList=new ArrayList<>();
        }

        DbUtils.query(getContext(), "select *from translate order by id desc",
                null, TranslateBean.class, new DbQueryListener() {

                    @Override
                    public void onSuccess(List data) {

                        if (data != null) {
                            if(data.size()>0){
                                translateHistoryList.clear();
                                translateHistoryList.addAll(data);
                                historyAdapter.setDataList(data);
                            }else {
                                // An empty table clears the list and hands that empty list to the
                                // adapter, so removed rows disappear from the screen.
                                translateHistoryList.clear();
                                historyAdapter.setDataList(translateHistoryList);
                            }

                        }

                    }

                    @Override
                    public void onMessage(String message) {

                    }

                });

    }

    /**
     * One full turn per second, centred on the icon.
     */
    private void initTryAgainAnim() {

        refreshAnim=new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        refreshAnim.setInterpolator(lin);
        refreshAnim.setDuration(1000);//设置动画持续周期
        // The rotation runs until it is cancelled. Both translation callbacks cancel it, so it
        // spins for as long as a retry request is pending.
        refreshAnim.setRepeatCount(Animation.INFINITE);//设置重复次数
        refreshAnim.setFillAfter(true);//动画执行完后是否停留在执行完的状态

    }

    /**
     * Skips saving when any loaded history row has the same source text, whatever its language, so
     * a text is stored only once.
     */
    private void insertResult(String content, String result) {

        boolean exist=false;

        for(TranslateBean s:translateHistoryList){
            if(content.equals(s.getStrOrigin())){
                exist=true;
                break;
            }
        }

        if(!exist){
            TranslateBean bean=new TranslateBean();
            bean.setStrOrigin(content);
            bean.setStrResult(result);
            // The source label saved here is what the history click compares later to decide
            // whether to swap direction.
            bean.setOriginLan(tvSpeechOrigLan.getText().toString());
            DbUtils.insert(getContext(), bean, new DbResultListener() {
                @Override
                public void onSuccess(String message) {
                    // Re-reading after the insert keeps translateHistoryList in step with the
                    // table for the next duplicate check.
                    queryHistory();
                }

                @Override
                public void onMessage(String message) {

                }
            });

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the ad loaders, which do nothing while it is null.
        parentActivity=(MainActivity)context;
    }
}
