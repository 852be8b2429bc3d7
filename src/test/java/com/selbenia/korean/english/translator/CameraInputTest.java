/*
 * Tests the camera input of the translate tab under Robolectric, with a local server running. The
 * tests launch the photo screen, hand it a captured bitmap, and hand its text result back to
 * MainActivity. setUp builds MainActivity and keeps the TranslateFragment view as tab, which the
 * tests click through. Activity results are delivered by hand with receiveResult, because the
 * shadow activities only record the intents started for result.
 */
package com.selbenia.korean.english.translator;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selbenia.korean.english.translator.activity.MainActivity;
import com.selbenia.korean.english.translator.activity.TakePhotoActivity;
import com.selbenia.korean.english.translator.fragment.TranslateFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera input up to the OCR licence, and from behind it. */
@RunWith(RobolectricTestRunner.class)
public class CameraInputTest {
    private HttpServer server;
    private MainActivity activity;
    private View tab;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // If no TranslateFragment is attached after setup, tab stays null and the later
        // findViewById calls throw.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TranslateFragment) {
                tab = fragment.requireView();
            }
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The photo reaches the OCR SDK, whose licence is refused: the error is told, nothing returns. */
    @Test
    public void photoIsRefusedByTheOcrLicence() {
        // The language extra is the source-language label, the same value the tab passes in the
        // test below.
        Intent intent = new Intent(activity, TakePhotoActivity.class).putExtra("ocr_lan", activity.getString(R.string.from_lan_text));
        TakePhotoActivity camera = Robolectric.buildActivity(TakePhotoActivity.class, intent).setup().get();
        // TakePhotoActivity must ask the camera for a photo as soon as it is set up.
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // A small bitmap under the "data" extra is the form of the thumbnail result that
        // ACTION_IMAGE_CAPTURE returns.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, photo);

        // Formatting the message with an empty argument gives its fixed prefix. The reason follows
        // it in the toast, so only the start is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.ocr_failed, "")));
        assertTrue(camera.isFinishing());
        // A refused photo ends the screen with RESULT_CANCELED and no intent, so the tab gets no
        // text.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertNull(shadowOf(camera).getResultIntent());
    }

    @Test
    public void cameraResultLandsInTheInputBoxAndIsTranslatedLineByLine() throws InterruptedException {
        // With the permission granted, the click opens the photo screen instead of showing a
        // toast.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tab.findViewById(R.id.iv_camera_input).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TakePhotoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(activity.getString(R.string.from_lan_text), started.intent.getStringExtra("ocr_lan"));

        Intent result = new Intent().putExtra("camera_content", "좋은 아침\n안녕하세요 세계");
        // The tab takes this custom result code and the camera_content extra as the recognized
        // text.
        shadowOf(activity).receiveResult(started.intent, TranslateFragment.CAMERA_RESULT_CODE, result);
        // The text lands unchanged, newline included.
        assertEquals("좋은 아침\n안녕하세요 세계", ((TextView) tab.findViewById(R.id.et_trans_input)).getText().toString());
        TextView translated = tab.findViewById(R.id.tv_trans_result);
        // Translation finishes off the main thread, so each round sleeps in real time and also
        // advances the main looper. The loop gives up after 200 rounds of 20 ms.
        for (int i = 0; i < 200 && translated.length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Each line is translated on its own, and the results keep their order, joined by a
        // newline.
        assertEquals("good morning\nhello world", translated.getText().toString());
    }

    @Test
    public void deniedCameraPermissionIsTold() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        tab.findViewById(R.id.iv_camera_input).performClick();
        // Nothing is started for result when the permission is denied.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.second_hint2), ShadowToast.getTextOfLatestToast());
    }
}
