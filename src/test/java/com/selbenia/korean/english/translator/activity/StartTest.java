/*
 * Follows an open with nothing saved from SplashActivity into MainActivity, feeding the intent the
 * splash starts to a new MainActivity. The new activity must show the translation input and both
 * language labels with their default texts.
 */
package com.selbenia.korean.english.translator.activity;

import android.content.Intent;
import android.widget.TextView;

import com.selbenia.korean.english.translator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstOpenGoesStraightOnToTheTranslateTab() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building MainActivity from the captured intent reproduces the hand-off exactly as the
        // splash made it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.findViewById(R.id.et_trans_input).isShown());
        TextView from = main.findViewById(R.id.tv_title_sel_origin_lan);
        TextView to = main.findViewById(R.id.tv_title_sel_result_lan);
        assertTrue(from.isShown() && to.isShown());
        assertEquals(main.getString(R.string.from_lan_text), from.getText().toString());
        assertEquals(main.getString(R.string.to_lan_text), to.getText().toString());
    }
}
