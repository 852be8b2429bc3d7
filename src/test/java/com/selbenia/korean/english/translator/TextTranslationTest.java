/*
 * Drives the translate tab of MainActivity end to end under Robolectric, with LocalServer
 * answering the translation requests. It covers typed and pasted input, the language swap, retry
 * after a failure, the offline model download, the result tools, history, the ad counter and a
 * signing error. Tests act through the views in tab and then poll with waitFor. waitFor alternates
 * real sleeps, which let background requests finish, with main-looper idling, which runs the
 * callbacks they post. translatePasted clears the panel first, so a result left from the previous
 * step cannot satisfy the wait.
 */
package com.selbenia.korean.english.translator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.selbenia.korean.english.translator.activity.InputActivity;
import com.selbenia.korean.english.translator.activity.LargeTransResultActivity;
import com.selbenia.korean.english.translator.activity.MainActivity;
import com.selbenia.korean.english.translator.fragment.TranslateFragment;
import com.selbenia.korean.english.translator.trans.HttpGet;
import com.selbenia.korean.english.translator.trans.TransApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import m.xz.universal.dialog.NetLoadingDialog;
import m.xz.universal.utils.SpUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text translation on MainActivity's translate tab, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class TextTranslationTest {
    private HttpServer server;
    private MainActivity activity;
    private View tab;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TranslateFragment) {
                tab = fragment.requireView();
            }
        }
        // Lets startup work posted on the main looper run before any test clicks.
        idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void typedTextIsTranslatedOnline() {
        ((TextView) tab.findViewById(R.id.et_trans_input)).setText(" 밤 ");
        // The text set just above is padded with spaces to show that the input screen trims them.
        tab.findViewById(R.id.et_trans_input).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InputActivity.class.getName(), started.intent.getComponent().getClassName());
        // The shadow only records the intent, so the input screen is built from it by hand.
        InputActivity input = Robolectric.buildActivity(InputActivity.class, started.intent).setup().get();
        EditText editText = input.findViewById(R.id.et_input_content);
        TextView cancel = input.findViewById(R.id.tv_input_cancel);
        assertEquals("밤", editText.getText().toString());
        assertTrue(editText.isFocused());
        // The cursor sits at the end of the one-character text.
        assertEquals(1, editText.getSelectionStart());
        assertTrue(shadowOf((InputMethodManager) input.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        // While there is text the button clears it; once the box is empty, the button reads
        // cancel.
        assertEquals(input.getString(R.string.input_clear), cancel.getText().toString());
        cancel.performClick();
        assertEquals("", editText.getText().toString());
        assertEquals(input.getString(R.string.input_cancel), cancel.getText().toString());

        editText.setText(" 좋은 아침 ");
        input.findViewById(R.id.tv_input_trans).performClick();
        assertEquals(TranslateFragment.INPUT_RESULT_CODE, shadowOf(input).getResultCode());
        // Results are not routed between shadow activities, so the input screen's code and intent
        // are passed to MainActivity by hand.
        shadowOf(activity).receiveResult(started.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        // The tab receives the trimmed text.
        assertEquals("좋은 아침", text(R.id.et_trans_input));
        awaitResult("good morning");
    }

    @Test
    public void pastedTextIsTranslatedAndSwapTranslatesBack() {
        translatePasted("hello", "hello");
        // Swapping reverses the direction and translates the current result back.
        tab.findViewById(R.id.iv_main_trans_change).performClick();
        awaitResult("안녕하세요");
        // Both labels now show the former target language as the source.
        assertEquals(activity.getString(R.string.to_lan_text), text(R.id.tv_title_sel_origin_lan));
        assertEquals(activity.getString(R.string.to_lan_text), text(R.id.tv_speech_orig_lan));
    }

    @Test
    public void unreachableServerShowsFailedRowAndTapRetries() throws Exception {
        // With the server down the request fails, and the tab shows its failed row.
        server.stop(0);
        paste("물");
        waitFor(() -> tab.findViewById(R.id.ll_trans_failed).getVisibility() == View.VISIBLE);
        // The new server is kept in the field, so tearDown stops this one and not the one already
        // stopped.
        server = LocalServer.start(0);
        // Tapping the failed row sends the same text again.
        tab.findViewById(R.id.ll_trans_failed).performClick();
        awaitResult("water");
        assertEquals(View.GONE, tab.findViewById(R.id.ll_trans_failed).getVisibility());
    }

    @Test
    public void offlineFirstUseDownloadsBothModelsThenTranslatesAtOnceBothWays() {
        // Counts each start of a NetLoadingDialog through the activity's fragment manager; false
        // leaves out child managers.
        int[] downloadDialogs = {0};
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentStarted(FragmentManager manager, Fragment fragment) {
                        downloadDialogs[0] += fragment instanceof NetLoadingDialog ? 1 : 0;
                    }
                }, false);
        ((CheckBox) activity.findViewById(R.id.cbx_offline)).setChecked(true);
        // With the offline box checked just above, this first translation needs the models
        // downloaded.
        translatePasted("사과", "apple");
        // One dialog covers the download of both models.
        assertEquals(1, downloadDialogs[0]);
        // The dialog tagged net_loading is gone once the translation shows.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("net_loading"));
        Set<String> models = new HashSet<>();
        // getResult throws if the task has not finished, so the list of downloaded models must be
        // ready by now.
        for (TranslateRemoteModel model : RemoteModelManager.getInstance()
                .getDownloadedModels(TranslateRemoteModel.class).getResult()) {
            models.add(model.getLanguage());
        }
        // Both languages of the pair are downloaded, not only the source.
        assertEquals(Set.of("ko", "en"), models);

        translatePasted("고양이", "cat");
        tab.findViewById(R.id.iv_main_trans_change).performClick();
        // Waits until the swap shows English as the source before pasting English text.
        waitFor(() -> activity.getString(R.string.to_lan_text).equals(text(R.id.tv_speech_orig_lan)));
        translatePasted("dog", "개");
        // Later translations in either direction reuse the models without opening another dialog.
        assertEquals(1, downloadDialogs[0]);
    }

    /**
     * Native graphics mode gives real text measurement, which the shrinking text size checked
     * below depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void resultToolsCopyShareEnlargeAndClear() {
        translatePasted("안녕하세요 세계", "hello world");
        tab.findViewById(R.id.iv_copy_result_content).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tab.findViewById(R.id.iv_share_result_content).performClick();
        // The started intent is a chooser, with the send intent inside it under EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("hello world", share.getStringExtra(Intent.EXTRA_TEXT));

        tab.findViewById(R.id.iv_fill_result_content).performClick();
        Intent large = shadowOf(activity).getNextStartedActivity();
        LargeTransResultActivity largeActivity = Robolectric.buildActivity(LargeTransResultActivity.class, large)
                .setup().get();
        TextView largeText = largeActivity.findViewById(R.id.tv_large_content);
        assertEquals("hello world", largeText.getText().toString());
        float fullSize = largeText.getTextSize();
        // 200 copies of the phrase cannot fit a 600 by 600 pixel box at full size, so after
        // measure and layout the view must have reduced its text size.
        largeText.setText("hello world ".repeat(200));
        largeText.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        largeText.layout(0, 0, 600, 600);
        assertTrue(largeText.getTextSize() < fullSize);

        // Clear empties both fields and hides the result block.
        tab.findViewById(R.id.iv_clear_content).performClick();
        assertEquals("", text(R.id.et_trans_input));
        assertEquals("", text(R.id.tv_trans_result));
        assertEquals(View.GONE, tab.findViewById(R.id.ll_result_parent).getVisibility());
    }

    /**
     * The tall screen keeps both history rows laid out, because findViewHolderForAdapterPosition
     * returns null for rows that are not.
     */
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void historyListsNewestFirstTapRestoresAndLongPressDeletes() {
        translatePasted("hello", "hello");
        tab.findViewById(R.id.iv_main_trans_change).performClick();
        awaitResult("안녕하세요");
        // After the swap this second entry runs from English to Korean.
        translatePasted("water", "물");
        RecyclerView history = tab.findViewById(R.id.recyclerview_history);
        waitFor(() -> history.getAdapter().getItemCount() == 2);
        assertEquals("water", historyRow(0, R.id.tv_history_origin));
        assertEquals("hello", historyRow(1, R.id.tv_history_origin));

        // Tapping the older row restores its text, its result and its direction.
        row(history, 1).performClick();
        assertEquals("hello", text(R.id.et_trans_input));
        assertEquals("hello", text(R.id.tv_trans_result));
        waitFor(() -> activity.getString(R.string.from_lan_text).equals(text(R.id.tv_speech_orig_lan)));

        // pressed past the long-press time, then released: deleted, and not tapped as well
        tab.findViewById(R.id.iv_clear_content).performClick();
        // Row 0 is the newest entry, water.
        View water = row(history, 0);
        // down is used as the downTime of both events, so the release belongs to the same gesture.
        long down = SystemClock.uptimeMillis();
        water.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advances the looper past the long-press timeout, so the long-press callback runs while
        // the finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        water.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> history.getAdapter().getItemCount() == 1);
        assertEquals("hello", historyRow(0, R.id.tv_history_origin));
        // The input stays as clear left it, which shows the release did not also restore the row.
        assertEquals("", text(R.id.et_trans_input));
    }

    /** Only the first two translations count; from then on each passes through the ad stand-in. */
    @Test
    public void adCounterStopsAtTheAdAndTheTranslationStillRuns() {
        String[] korean = {"물", "책", "집"};
        String[] english = {"water", "book", "home"};
        // The counter reads 1, then 2, and stays at 2 on the third translation, yet every text is
        // still translated.
        int[] counts = {1, 2, 2};
        for (int i = 0; i < korean.length; i++) {
            translatePasted(korean[i], english[i]);
            assertEquals(counts[i], SpUtils.getTransTimes(activity));
        }
    }

    @Test
    public void sameTextIsStoredInHistoryOnce() {
        translatePasted("책", "book");
        // The repeated text adds no second row, so three translations of two texts leave two
        // entries.
        translatePasted("책", "book");
        translatePasted("커피", "coffee");
        RecyclerView history = tab.findViewById(R.id.recyclerview_history);
        waitFor(() -> history.getAdapter().getItemCount() == 2);
    }

    @Test
    public void badSignIsAnsweredInTheErrorForm() {
        String[] error = new String[1];
        // A wrong key makes the sign wrong, and the failure arrives through onError, not
        // onSuccess.
        new TransApi("YOUR_APP_ID", "not the key").getTransResult("물", "kor", "en", activity,
                new HttpGet.TransResult() {
                    @Override
                    public void onSuccess(String json) {
                        error[0] = "success " + json;
                    }

                    @Override
                    public void onError(String message) {
                        error[0] = message;
                    }
                });
        waitFor(() -> error[0] != null);
        // The error code and its message are joined by a space.
        assertEquals("54001 Invalid Sign", error[0]);
    }

    /** Empties the panel, pastes the text and waits for its translation. */
    private void translatePasted(String text, String expected) {
        // Clearing first keeps an earlier identical result from satisfying awaitResult.
        tab.findViewById(R.id.iv_clear_content).performClick();
        paste(text);
        awaitResult(expected);
    }

    private void paste(String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        // The clipboard text goes in through the paste icon, which the tests then expect to start
        // a translation.
        tab.findViewById(R.id.iv_clip_input).performClick();
    }

    private static View row(RecyclerView history, int position) {
        // Pending layout runs first; otherwise the holder can be missing and reading itemView
        // throws.
        idle();
        return history.findViewHolderForAdapterPosition(position).itemView;
    }

    private String historyRow(int position, int id) {
        RecyclerView history = tab.findViewById(R.id.recyclerview_history);
        return ((TextView) row(history, position).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    private void awaitResult(String expected) {
        waitFor(() -> expected.equals(text(R.id.tv_trans_result)));
    }

    private static void idle() {
        // Runs everything due on the main looper within 700 ms of shadow time, delayed posts
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    private static void waitFor(BooleanSupplier done) {
        // At most 200 rounds of a 20 ms real sleep plus a looper idle: about 4 s of real time and
        // 140 s of looper time. The sleep lets network threads progress, and the idle runs the
        // callbacks they post.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of ending the wait early.
                throw new AssertionError(e);
            }
            idle();
        }
        // Fails if the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }
}
