/*
 * Launches the system camera once, saves the returned thumbnail as a JPEG in the cache directory,
 * and passes that file to the OCR SDK with a language type chosen from the caller's label. The
 * SDK's callback is moved to the UI thread, the lines found are joined and returned to the caller,
 * and each outcome ends by finishing the activity.
 */
package com.selbenia.korean.english.translator.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.google.gson.Gson;
import com.selbenia.korean.english.translator.R;
import com.selbenia.korean.english.translator.bean.OcrResultBean;
import com.selbenia.korean.english.translator.fragment.TranslateFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import m.xz.universal.utils.ToastUtils;

/**
 * Takes a photo with the system camera, has the OCR SDK read it in the language of the "ocr_lan"
 * label and returns the recognised lines as "camera_content".
 */
public class TakePhotoActivity extends AppCompatActivity {
    private static final int TAKE_PHOTO_REQUEST_CODE = 3001;
    private String ocrLan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ocrLan = getIntent().getStringExtra("ocr_lan");
        // Only on first creation; after a recreation the camera result is still delivered, so
        // launching again would open a second camera.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without an output file the camera intent returns only a small bitmap in the "data"
        // extra.
        Bitmap photo = data == null ? null : (Bitmap) data.getParcelableExtra("data");
        // A cancelled capture or missing picture closes without setting a result.
        if (requestCode != TAKE_PHOTO_REQUEST_CODE || resultCode != RESULT_OK || photo == null) {
            finish();
            return;
        }
        // The same cache file is overwritten on each capture.
        File image = new File(getCacheDir(), "ocr_photo.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            onOcrError(e.getMessage());
            return;
        }
        // A label equal to from_lan_text picks ocr_from_lan_type; any other label, including a
        // missing one, picks ocr_to_lan_type.
        String languageType = getString(R.string.from_lan_text).equals(ocrLan)
                ? getString(R.string.ocr_from_lan_type) : getString(R.string.ocr_to_lan_type);
        OCR.getInstance(getApplicationContext()).recognizeGeneralBasic(image, languageType, new OnResultListener<String>() {
            @Override
            public void onResult(String json) {
                runOnUiThread(() -> onOcrResult(json));
            }

            @Override
            public void onError(OCRError error) {
                runOnUiThread(() -> onOcrError(error.getMessage()));
            }
        });
    }

    private void onOcrResult(String json) {
        OcrResultBean result = new Gson().fromJson(json, OcrResultBean.class);
        StringBuilder text = new StringBuilder();
        if (result != null && result.getWords_result() != null) {
            for (OcrResultBean.WordsResultBean words : result.getWords_result()) {
                // Lines are joined with newlines, e.g. two results "A" and "B" give "A\nB".
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(words.getWords());
            }
        }
        // With no text no result is set, so the caller sees a cancel.
        if (!TextUtils.isEmpty(text)) {
            Intent intent = new Intent();
            intent.putExtra("camera_content", text.toString());
            setResult(TranslateFragment.CAMERA_RESULT_CODE, intent);
        }
        finish();
    }

    private void onOcrError(String message) {
        ToastUtils.show(this, getString(R.string.ocr_failed, message));
        finish();
    }
}
