/*
 * Launch screen that decides how soon to open MainActivity. On the first open, or for a VIP user,
 * it moves on at once. Otherwise a handler message fires after 2000 ms and moves on, and initAd is
 * called. Every exit goes through skipToMainActivity, which starts MainActivity with no transition
 * animation and finishes this screen.
 */
package com.selbenia.korean.english.translator.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.selbenia.korean.english.translator.R;

import m.xz.universal.utils.SpUtils;

public class SplashActivity extends AppCompatActivity {

    private static final String SPLASH_AD_ID = "YOUR_SPLASH_AD_UNIT_ID";

    private MyHandler splashHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ImmersionBar.with(this).transparentStatusBar().init();

        // MainActivity's onCreate stores first-open as false, so this shortcut applies only until
        // MainActivity has been created once.
        if (SpUtils.isFirstOpen(getApplicationContext())) {
            skipToMainActivity();
        } else {
            if (SpUtils.isVip(this)) {
                skipToMainActivity();
            } else {
                splashHandler = new MyHandler();
                //最长停留 2 秒后跳转首页
                splashHandler.sendEmptyMessageDelayed(1, 2000);
                initAd();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending messages stops the delayed message 1 from opening MainActivity after
        // this screen is gone.
        if (splashHandler != null) {
            splashHandler.removeCallbacksAndMessages(null);
        }
        splashHandler = null;
    }

    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 1, the one posted with the 2000 ms delay, leads to MainActivity.
            if (msg.what == 1) {
                skipToMainActivity();
            }
        }
    }

    private void skipToMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }


    //屏蔽返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initAd() {
    }
}
