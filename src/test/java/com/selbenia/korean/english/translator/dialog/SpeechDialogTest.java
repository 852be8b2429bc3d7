/*
 * Runs the speech dialog end to end: synthesized speech plays into the shadow microphone, the
 * dialog records it and sends it to a server from LocalServer, and the recognized text should land
 * in the input and be translated. setUp grants the recording permission, binds the recorder
 * service and marks the user VIP before building MainActivity. Without VIP, as MainActivityTest
 * shows, the audio button opens a VIP dialog instead. Each test gets its own server on a free
 * port, stopped afterward.
 */
package com.selbenia.korean.english.translator.dialog;

import android.Manifest;
import android.app.Application;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import glossary.Glossary;
import localserver.LocalServer;
import localserver.OneSentenceApi;
import localserver.Speech;
import m.xz.universal.utils.SpUtils;

import static com.selbenia.korean.english.translator.extend.OneSentenceRecognizerTest.await;
import static com.selbenia.korean.english.translator.extend.OneSentenceRecognizerTest.bindRecorder;
import static com.selbenia.korean.english.translator.extend.OneSentenceRecognizerTest.microphone;
import static com.selbenia.korean.english.translator.extend.OneSentenceRecognizerTest.speech;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeechDialogTest {
    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port.
        server = LocalServer.start(0);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SpUtils.setVip(app, true);
        bindRecorder(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Taps the microphone, lets the speech play into it, then taps Done. */
    private void speak(byte[] pcm) throws Exception {
        // played holds the microphone's read position, so it equals pcm.length once every byte has
        // been read.
        int[] played = microphone(pcm);
        main.findViewById(R.id.iv_audio_input).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog is a child, tagged "speech", of whichever top-level fragment opened it, so
        // every fragment's child manager is searched.
        SpeechDialog dialog = main.getSupportFragmentManager().getFragments().stream()
                .map(f -> (SpeechDialog) f.getChildFragmentManager().findFragmentByTag("speech"))
                .filter(Objects::nonNull).findFirst().get();
        await(() -> played[0] == pcm.length, 20);
        dialog.requireView().findViewById(R.id.btn_speech_finish).performClick();
        // Done starts recognition. Waiting until the dialog is no longer added covers the upload
        // and the handling of the reply.
        await(() -> !dialog.isAdded(), 60);
    }

    @Test
    public void spokenEnglishIsEnteredAndTranslated() throws Exception {
        // The language swap makes English the spoken side. The three-second idle runs the work the
        // swap posts before the dialog's label is read.
        main.findViewById(R.id.iv_main_trans_change).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        TextView speechLan = main.findViewById(R.id.tv_speech_orig_lan);
        assertEquals(main.getString(R.string.to_lan_text), speechLan.getText().toString());

        speak(speech("where is the train station", "raw"));

        // The expected text comes from the newest .mp3 the app left in its cache, decoded and
        // transcribed here. The assertion therefore depends on what that recording yields, not on
        // the phrase as written.
        File mp3 = Arrays.stream(app.getCacheDir().listFiles((dir, name) -> name.endsWith(".mp3")))
                .max(Comparator.comparing(File::lastModified)).get();
        OneSentenceApi.Pcm heardPcm = OneSentenceApi.decodeMp3(Files.readAllBytes(mp3.toPath()));
        String heard = Speech.transcribe(heardPcm.data(), heardPcm.sampleRate());
        TextView input = main.findViewById(R.id.et_trans_input);
        assertEquals(heard, input.getText().toString());
        TextView result = main.findViewById(R.id.tv_trans_result);
        await(() -> result.length() > 0, 30);
        // The result must match the glossary's English-to-Korean translation of that same text.
        assertEquals(Glossary.translate(heard, "en", "kor"), result.getText().toString());
    }

    @Test
    public void silenceClosesTheDialogWithNothingEntered() throws Exception {
        // One second of zeros, since 16000 samples of 2 bytes each make 32000 bytes at 16 kHz.
        speak(new byte[16000 * 2]);
        TextView input = main.findViewById(R.id.et_trans_input);
        assertEquals("", input.getText().toString());
    }
}
