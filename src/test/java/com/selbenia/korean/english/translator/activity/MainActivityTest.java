/*
 * Drives MainActivity under Robolectric to check tab switching, the drawer's links, the offline
 * switch, the back-press exit warning and when VIP dialogs appear. Each test builds a fresh
 * activity with launch(). launch() and click() both drain the main looper, so fragment commits and
 * other posted work are done before anything is asserted. fragment() finds an attached fragment by
 * class. Some tests launch a second time within the same test and rely on values saved through
 * SpUtils being seen by that new activity.
 */
package com.selbenia.korean.english.translator.activity;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.selbenia.korean.english.translator.R;
import com.selbenia.korean.english.translator.fragment.TranslateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.asr.fragment.SecondFragment;
import m.xz.universal.utils.SpUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume. Idling then runs every task
     * posted to the main looper that is due now.
     */
    private static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first fragment of the activity's own manager that is an instance of type, or
     * null if there is none. Only top-level fragments are searched, never child fragments.
     */
    private static Fragment fragment(MainActivity main, Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void tabsHideOneShowTheOtherAndCountVisitsToTheSecond() {
        MainActivity main = launch();
        Fragment translate = fragment(main, TranslateFragment.class);
        Fragment second = fragment(main, SecondFragment.class);
        // Before its tab is chosen, the second fragment already exists but has not reached
        // STARTED.
        assertFalse(second.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));

        click(main, R.id.main_rb_second);
        assertTrue(translate.isHidden());
        assertFalse(second.isHidden());
        assertTrue(second.isResumed());
        click(main, R.id.main_rb_first);
        assertFalse(translate.isHidden());
        assertTrue(second.isHidden());
        click(main, R.id.main_rb_second);
        // By now the second tab has been selected twice, so the saved visit count must be 2.
        assertEquals(2, SpUtils.getModelPageShowAdCount(app));
    }

    @Test
    public void drawerOpensItsPagesMailVersionAndKeepsTheOfflineSwitch() {
        MainActivity main = launch();
        click(main, R.id.iv_main_title_icon);
        View screen = main.getWindow().getDecorView();
        // Drawing the decor view into a bitmap the size of the window gives the drawer real
        // frames. Sixty 16 ms steps advance the clock by 960 ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) { // the drawer slides in as frames are drawn
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
        assertTrue(((DrawerLayout) main.findViewById(R.id.main_drawlayout)).isDrawerOpen(GravityCompat.START));

        click(main, R.id.tv_left_policy);
        // getNextStartedActivity removes the intent it returns, so each following tap is checked
        // against its own intent only.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://policy.example/privacy", page.getStringExtra("web_url"));
        click(main, R.id.tv_left_teamsofservice);
        assertEquals("https://policy.example/terms", shadowOf(main).getNextStartedActivity().getStringExtra("web_url"));
        click(main, R.id.tv_left_feedback);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals("v 1.0", ((TextView) main.findViewById(R.id.tv_about_version)).getText().toString());

        click(main, R.id.cbx_offline);
        assertTrue(SpUtils.isOffline(app));
        // The switch is read from a newly launched activity, so its checked state must come from
        // the saved setting and not from the old view.
        assertTrue(((CheckBox) launch().findViewById(R.id.cbx_offline)).isChecked());
    }

    @Test
    public void backWarnsFirstAndLeavesOnTheSecondPress() {
        MainActivity main = launch();
        // The first press only shows the exit hint, and the activity must stay open.
        pressBack(main);
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAfterTheWarningHasExpiredWarnsAgain() {
        MainActivity main = launch();
        pressBack(main);
        // After three seconds the first warning has lapsed, so the exit window is shorter than
        // that. The next press warns again instead of finishing.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        pressBack(main);
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    private static void pressBack(MainActivity main) {
        // Both the down and the up events are sent, as a real key press would produce them.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void vipDialogOnceOnEnteringThenFromTheIconAndBuyingStaysUnpaid() {
        MainActivity main = launch();
        // On a first launch a non-VIP user gets the enter-app dialog. Tapping buy there is
        // expected to fail with a toast and leave the user non-VIP.
        DialogFragment entering = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("vip_dialog_enterApp");
        entering.requireDialog().findViewById(R.id.tv_vip_buy).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.vip_buy_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(SpUtils.isVip(app));

        // The second launch must not repeat the enter-app dialog. The VIP icon and the audio input
        // still open their own dialogs, and the audio one sits in TranslateFragment's child
        // manager.
        main = launch();
        FragmentManager manager = main.getSupportFragmentManager();
        assertNull(manager.findFragmentByTag("vip_dialog_enterApp"));
        click(main, R.id.iv_vip_logo);
        assertNotNull(manager.findFragmentByTag("vip_dialog_vipIcon"));
        click(main, R.id.iv_audio_input);
        assertNotNull(fragment(main, TranslateFragment.class).getChildFragmentManager().findFragmentByTag("vip_dialog_audio"));
    }

    @Test
    public void vipUserGetsTheHintInsteadOfTheDialog() {
        // VIP is saved before launch, so neither dialog may appear; the icon shows the VIP hint
        // toast instead.
        SpUtils.setVip(app, true);
        MainActivity main = launch();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("vip_dialog_enterApp"));
        click(main, R.id.iv_vip_logo);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("vip_dialog_vipIcon"));
        assertEquals(main.getString(R.string.vip_user_hint), ShadowToast.getTextOfLatestToast());
    }
}
