/*
 * Drives the conversation tab of the main screen under Robolectric: synthesized English speech is
 * played into a fake microphone, a local server transcribes it, and the tests check the rows,
 * their translations and the tools row's copy, enlarge, share and play actions. speakEnglish runs
 * one whole recording and returns the expected translations, which each test compares with what
 * the screen and the started intents carry.
 */
package app.asr.fragment;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbenia.korean.english.translator.R;
import com.selbenia.korean.english.translator.activity.LargeTransResultActivity;
import com.selbenia.korean.english.translator.activity.MainActivity;
import com.selbenia.korean.english.translator.adapter.AsrAdapter;
import com.selbenia.korean.english.translator.bean.AsrResultBean;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import glossary.Glossary;
import localserver.LocalServer;
import localserver.RealtimeApi;
import localserver.Speech;
import speech.tts.engine.TtsManager;

import static asr.RealtimeSdkTest.conversation;
import static asr.RealtimeSdkTest.microphone;
import static com.selbenia.korean.english.translator.extend.OneSentenceRecognizerTest.await;
import static com.selbenia.korean.english.translator.extend.OneSentenceRecognizerTest.speech;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationTabTest {
    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port.
        server = LocalServer.start(0);
        // Cleared so that index i of heard is the audio of this test's i-th sentence.
        RealtimeApi.heard.clear();
        try { // a text-to-speech engine left by an earlier test
            // The manager is a static singleton that outlives a test, so a later init builds a
            // fresh engine instead of reusing an old one; getInstance throws when none exists,
            // hence the ignored exception.
            TtsManager.getInstance().release();
        } catch (IllegalStateException ignored) {
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switches to the conversation tab, where the list of recognized rows lives.
        click(main.findViewById(R.id.main_rb_second));
        list = main.findViewById(R.id.recyclerview_asr);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void click(View view) {
        view.performClick();
        // Runs whatever the click posted to the main looper, so its effects are visible before the
        // next assertion.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps English, says the phrases, taps English again; gives the translations of the sentences
     * the server heard, one a line, once every row has its translation.
     */
    private String speakEnglish(String... phrases) throws Exception {
        byte[][] audio = new byte[phrases.length][];
        for (int i = 0; i < phrases.length; i++) {
            audio[i] = speech(phrases[i], "raw");
        }
        // The phrases' audio joined into one PCM stream, which microphone feeds to the recorder;
        // played[0] tracks how much of it has been read.
        byte[] pcm = conversation(audio);
        int[] played = microphone(pcm);
        TextView english = main.findViewById(R.id.tv_asr_right_lan);
        click(english);
        // Half the byte length of pcm is its count of 16-bit samples: for 64000 bytes this waits
        // until played[0] reaches 32000.
        await(() -> played[0] >= pcm.length / 2, 30);
        click(english);
        await(() -> rows().size() == phrases.length, 30);
        // Rows appear before their translations arrive, so a second wait covers the translation
        // requests.
        await(() -> rows().stream().noneMatch(row -> row.getTransText().isEmpty()), 30);
        StringBuilder translations = new StringBuilder();
        for (int i = 0; i < phrases.length; i++) {
            // The expected original text is the server's own transcription of what it received,
            // with whitespace runs collapsed, so "good  morning " becomes "good morning".
            String heard = Speech.transcribe(RealtimeApi.heard.get(i), 16000).replaceAll("\\s+", " ").trim();
            assertEquals(heard, rows().get(i).getOrigText());
            translations.append(i > 0 ? "\n" : "").append(Glossary.translate(heard, "en", "kor"));
        }
        return translations.toString();
    }

    private java.util.List<AsrResultBean> rows() {
        return ((AsrAdapter) list.getAdapter()).getResultList();
    }

    private View row(int position) {
        // Without a layout pass the layout manager has no attached children and findViewByPosition
        // finds nothing, so the list is laid out on a 1080 by 1920 area first.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void spokenSentencesBecomeTranslatedRowsAndTheToolsJoinThemOneALine() throws Exception {
        String translation = speakEnglish("where is the train station", "good morning");
        assertEquals(translation, rows().get(0).getTransText() + "\n" + rows().get(1).getTransText());
        assertEquals(rows().get(1).getTransText(), ((TextView) row(1).findViewById(R.id.tv_asr_trans_txt)).getText().toString());

        // With two sentences, position 2 is the row after them that holds the copy, enlarge, share
        // and play tools.
        View tools = row(2);
        click(tools.findViewById(R.id.iv_copy_trans_content));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(translation, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(tools.findViewById(R.id.iv_fill_trans_content));
        Intent large = shadowOf(app).getNextStartedActivity();
        assertEquals(LargeTransResultActivity.class.getName(), large.getComponent().getClassName());
        assertEquals(translation, large.getStringExtra("transText"));
        click(tools.findViewById(R.id.iv_share_trans_content));
        // Share starts a chooser; the text travels in the intent wrapped inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(translation, share.getStringExtra(Intent.EXTRA_TEXT));

        // A row that showed a translation, bound again to a sentence still being translated, shows none.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        ((AsrAdapter) list.getAdapter()).setListData("see you", "");
        // setListData added a third sentence with an empty translation; binding the holder that
        // showed row 0 to it checks that no old text stays.
        list.getAdapter().bindViewHolder(holder, 2);
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.tv_asr_trans_txt)).getText().toString());
    }

    @Test
    public void playSpeaksTheTranslationsOneALineInTheirLanguage() throws Exception {
        String translation = speakEnglish("thank you very much", "good night");
        click(row(2).findViewById(R.id.iv_play_trans_content));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(translation, shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.KOREAN, shadowOf(tts).getCurrentLanguage());
    }

    @Test
    public void failedTranslationShowsTheRetryRowAndATapTranslatesAgain() throws Exception {
        String api = System.getProperty("trans.api.url");
        // Port 1 on the loopback address takes no connection, so every translation request fails;
        // api keeps the old address for the retry.
        System.setProperty("trans.api.url", "http://127.0.0.1:1/unreachable");
        speakEnglish("good morning");
        // A failed translation leaves the literal text "null" in the row, and the row shows its
        // error view.
        assertEquals("null", rows().get(0).getTransText());
        View error = row(0).findViewById(R.id.rl_asr_trans_error);
        assertEquals(View.VISIBLE, error.getVisibility());

        System.setProperty("trans.api.url", api);
        click(error);
        // Waits past both the failure text "null" and the empty text of a translation still
        // pending.
        await(() -> !"null".equals(rows().get(0).getTransText()) && !rows().get(0).getTransText().isEmpty(), 30);
        assertEquals(Glossary.translate(rows().get(0).getOrigText(), "en", "kor"), rows().get(0).getTransText());
        assertEquals(View.GONE, row(0).findViewById(R.id.rl_asr_trans_error).getVisibility());
    }
}
