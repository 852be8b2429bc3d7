/*
 * Shows one translation text, passed in the "transText" extra, in a view that resizes its text to
 * fit. If the extra is missing or empty, the view is neither looked up nor set, so the layout's
 * own content stays.
 */
package com.selbenia.korean.english.translator.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.gyf.immersionbar.ImmersionBar;
import com.selbenia.korean.english.translator.R;
import com.selbenia.korean.english.translator.view.AutoResizeTextView;

public class LargeTransResultActivity extends Activity {
    private AutoResizeTextView tvLarge;
    private String transText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_largetrans);

        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .init();

        if (getIntent() != null) {
            String trans = getIntent().getStringExtra("transText");
            if (!TextUtils.isEmpty(trans)) {
                transText = trans;
                tvLarge = findViewById(R.id.tv_large_content);
                tvLarge.setText(transText);
            }
        }
    }
}
