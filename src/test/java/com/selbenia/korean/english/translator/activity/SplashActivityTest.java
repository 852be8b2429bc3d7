/*
 * Checks SplashActivity for a returning user: it waits about two seconds, ignoring back meanwhile,
 * then starts MainActivity and finishes. A VIP user goes on at once.
 */
package com.selbenia.korean.english.translator.activity;

import android.content.Context;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import m.xz.universal.utils.SpUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void laterOpenWaitsTwoSecondsAndIgnoresBack() {
        SpUtils.setFirstOpen(context, false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 1900 ms, just short of the two-second mark, no activity may have been started yet.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back during the wait must not close the splash.
        assertFalse(splash.isFinishing());

        // The extra 100 ms reaches 2000 ms, by which point MainActivity must be started and the
        // splash finishing.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void vipGoesStraightOn() {
        SpUtils.setFirstOpen(context, false);
        SpUtils.setVip(context, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The clock is never advanced here, so the start cannot depend on any delay.
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
