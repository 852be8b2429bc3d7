/*
 * Tests TranslateFragment inside a full MainActivity with a LocalServer running. It covers
 * text-to-speech playback of the input and the result, the permission check before speaking, and
 * when the rate dialog appears. setUp releases any text-to-speech engine left over, builds the
 * activity and finds the fragment; tearDown destroys the activity and stops the server.
 * translate() goes through the clipboard paste button and waits for a result.
 */
package com.selbenia.korean.english.translator.fragment;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.selbenia.korean.english.translator.R;
import com.selbenia.korean.english.translator.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import m.xz.universal.utils.ClipboardUtils;
import m.xz.universal.utils.SpUtils;
import speech.tts.engine.TtsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TranslateFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private TranslateFragment fragment;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0);
        try { // a text-to-speech engine left by an earlier test
            // If release() throws IllegalStateException it is ignored, so setUp carries on.
            TtsManager.getInstance().release();
        } catch (IllegalStateException ignored) {
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ShadowLooper.idleMainLooper();
        // Keeps the last TranslateFragment among the top-level fragments; it stays null if there
        // is none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TranslateFragment) {
                fragment = (TranslateFragment) f;
            }
        }
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    private TextView text(int id) {
        return main.findViewById(id);
    }

    /** Pastes the text and waits for its translation. */
    private void translate(String input) throws InterruptedException {
        ClipboardUtils.copyText(app, input);
        // Clearing the result first lets the loop tell the new translation from the previous one.
        text(R.id.tv_trans_result).setText("");
        main.findViewById(R.id.iv_clip_input).performClick();
        // Up to 200 polls of 25 ms, about 5 s, idling the main looper each time so a posted result
        // can show.
        for (int i = 0; i < 200 && text(R.id.tv_trans_result).length() == 0; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(text(R.id.tv_trans_result).length() > 0);
    }

    private DialogFragment rateDialog() {
        return (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("rate_dialog");
    }

    /** Runs the main looper's tasks one by one until the state is seen. */
    private static void runUntil(BooleanSupplier state) {
        // Stops when the state holds or no task is left. Running tasks one at a time catches a
        // passing state, such as the playing icon, that a full idle would skip over.
        while (!state.getAsBoolean() && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(state.getAsBoolean());
    }

    private static int resId(ImageView view, boolean background) {
        // Compares icons by the resource id their drawable was created from.
        return shadowOf(background ? view.getBackground() : view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playButtonsSpeakInTheLabelsLanguageAndSwitchTheirIcons() throws Exception {
        // Both playback tests grant these permissions; playWithoutPermission shows that without
        // them nothing is spoken.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        translate("사랑");
        ImageView inputIcon = main.findViewById(R.id.iv_play_audio_state);
        main.findViewById(R.id.ll_play_audio).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("사랑", shadowOf(tts).getLastSpokenText());
        // The input side speaks Korean and the result side British English.
        assertEquals(Locale.KOREAN, shadowOf(tts).getCurrentLanguage());
        // The icon must pass through its playing image and return to the idle image once the
        // looper is drained.
        runUntil(() -> resId(inputIcon, false) == R.mipmap.iv_collect_playing);
        ShadowLooper.idleMainLooper();
        assertEquals(R.mipmap.voice_play, resId(inputIcon, false));

        ImageView resultIcon = main.findViewById(R.id.iv_play_audio_result_state);
        main.findViewById(R.id.ll_play_audio_result_parent).performClick();
        assertEquals(text(R.id.tv_trans_result).getText().toString(), shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.UK, shadowOf(tts).getCurrentLanguage());
        runUntil(() -> resId(resultIcon, true) == R.mipmap.tran_esult_playing);
        ShadowLooper.idleMainLooper();
        assertEquals(R.mipmap.trans_result_voice, resId(resultIcon, true));
        // Each of the two plays adds one to the saved speech count.
        assertEquals(2, SpUtils.getSpeechTimes(app));
    }

    @Test
    public void tapWithoutTtsSetsItUpAndSpeaks() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        translate("사랑");
        // Releasing the engine after translating means the tap itself must set up a new engine
        // before speaking.
        TtsManager.getInstance().release();
        main.findViewById(R.id.ll_play_audio).performClick();
        assertEquals("사랑", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        ShadowLooper.idleMainLooper();
        // The loading spinner must be hidden once setup has finished.
        assertEquals(View.GONE, main.findViewById(R.id.progressbar_play_audio).getVisibility());
    }

    @Test
    public void playWithoutPermissionSaysSoAndSpeaksNothing() throws Exception {
        translate("사랑");
        main.findViewById(R.id.ll_play_audio).performClick();
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // Instead of speaking, the fragment shows the first1_hint1 toast.
        assertEquals(main.getString(R.string.first1_hint1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateDialogComesOnTheSecondTranslationAndLaterWaitsADay() throws Exception {
        translate("사랑");
        // No dialog after the first translation; it must come with the second.
        assertNull(rateDialog());
        translate("친구");
        DialogFragment rate = rateDialog();
        assertNotNull(rate);
        rate.requireDialog().findViewById(R.id.tv_rate_later).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(rateDialog());
        assertFalse(SpUtils.isRated(app));
        // After "later", the third translation must not show the dialog again.
        translate("학교");
        assertNull(rateDialog());
        // Moving the shown time back 25 hours, which is past one day, lets the next translation
        // show it again.
        SpUtils.setRateShownTime(app, System.currentTimeMillis() - 25 * 3600 * 1000L);
        translate("사과");
        assertNotNull(rateDialog());
    }

    @Test
    public void rateNowIsRememberedForGood() throws Exception {
        translate("사랑");
        translate("친구");
        rateDialog().requireDialog().findViewById(R.id.tv_rate_now).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(main).getNextStartedActivity();
        // Rate now opens the store page for this package through a market URI and saves the rated
        // flag.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(SpUtils.isRated(app));
        // Even with the shown time reset to 0, a rated user never gets the dialog again.
        SpUtils.setRateShownTime(app, 0);
        translate("학교");
        assertNull(rateDialog());
    }
}
