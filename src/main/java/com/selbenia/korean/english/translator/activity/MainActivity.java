/*
 * Main screen that hosts two pages in one container, switched by a bottom radio group, plus a side
 * drawer with settings and links. onCreate binds the views and adds both fragments, attaches
 * listeners, registers the OCR access token, queries subscription state, clears the first-open
 * flag, initializes text-to-speech, may show the VIP dialog and preloads an interstitial ad. Both
 * fragments stay added for the activity's whole life; switching tabs only hides one, shows the
 * other and raises the shown one's lifecycle cap. Preferences carry state across screens: the
 * first-open flag, the VIP flag, the offline switch and a count of visits to the second page.
 */
package com.selbenia.korean.english.translator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.gyf.immersionbar.ImmersionBar;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.selbenia.korean.english.translator.R;
import com.selbenia.korean.english.translator.app.MyApp;
import com.selbenia.korean.english.translator.dialog.VipDialog;
import com.selbenia.korean.english.translator.fragment.TranslateFragment;
import com.selbenia.korean.english.translator.utils.BillingUtils;
import com.selbenia.korean.english.translator.utils.ChapingAdUtils;

import app.asr.fragment.SecondFragment;
import speech.tts.engine.TtsManager;

import m.xz.universal.utils.AppUtils;
import m.xz.universal.utils.ExitUtils;
import m.xz.universal.utils.FeedbackUtils;
import m.xz.universal.utils.ScreenUtils;
import m.xz.universal.utils.SpUtils;
import m.xz.universal.utils.ToastUtils;

public final class MainActivity extends AppCompatActivity {
    private FragmentManager fragmentManager;
    private TranslateFragment transFragment;
    private SecondFragment audioFragment;
    private RxPermissions rxPermissions;
    private RadioButton rbFirst, rbSecond;
    private RadioGroup radioGroup;
    private LinearLayout llContent;
    private DrawerLayout drawerLayout;
    private ImageView ivMore,ivVip;
    private LinearLayout llStatusHeight;
    private TextView tvFeedback, tvShareApp, tvTransSet, tvPolicy, tvAboutVersion,tvTeamsOfService;
    private BillingUtils billingUtils;
    private CheckBox cbxOffline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).statusBarDarkFont(false).init();
        this.rxPermissions = new RxPermissions(this);

        setContentView(R.layout.activity_main);
        // setContentView must run before initView so findViewById finds the views, and initView
        // before initClick, since the listeners attach to views and fragments it assigns.
        initView();
        initClick();
        initAccessTokenLicenseFile();
        //初始化时查询订阅状态
        billingUtils = new BillingUtils();
        billingUtils.querySub(this);

        // Once this runs, SplashActivity no longer takes its first-open shortcut.
        SpUtils.setFirstOpen(getApplicationContext(),false);

        // The engine is initialized here and released in onDestroy, so its life follows this
        // activity.
        TtsManager.init(getApplicationContext(),getPackageName());
        //判断是否需要弹出 VIP 弹窗
        initVipDialog();

        //预加载插屏广告
        ChapingAdUtils.getInstance().prepareAd(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // A failure during release is printed and swallowed so destruction still completes.
            TtsManager.getInstance().release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 返回键交给退出逻辑处理
     *
     * @param keyCode if is KeyEvent.KEYCODE_BACK the exit logic decides;
     * @param event   event
     * @return -
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The exit helper's return value becomes the handled flag for the back key; other keys
            // get the default handling.
            return ExitUtils.handleBackKey(this);
        }
        return super.onKeyDown(keyCode, event);

    }

    private void initClick() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                FragmentTransaction fragmentTransaction = MainActivity.this.fragmentManager.beginTransaction();
                // This fires only when the checked button changes, so tapping the current tab does
                // nothing and is not counted.
                if(checkedId == R.id.main_rb_second) {
                    fragmentTransaction.hide(MainActivity.this.transFragment);
                    fragmentTransaction.show(MainActivity.this.audioFragment);
                    // The second page starts capped at CREATED by initView; this cap lets it
                    // resume once shown. The cap is not lowered again when the page is hidden, so
                    // after the first switch both pages may be resumed.
                    fragmentTransaction.setMaxLifecycle(MainActivity.this.audioFragment, Lifecycle.State.RESUMED);

                    //记录切换到第二页的次数
                    int modelPageShowAdCount = SpUtils.getModelPageShowAdCount(MyApp.getContext());
                    modelPageShowAdCount ++;
                    // Each switch to the second page adds one to the stored count, for example 3
                    // becomes 4.
                    SpUtils.setModelPageShowAdCount(MyApp.getContext(),modelPageShowAdCount);
                } else {
                    fragmentTransaction.show(MainActivity.this.transFragment);
                    fragmentTransaction.hide(MainActivity.this.audioFragment);
                    // hide and show keep both fragments and their state, so nothing is recreated
                    // when switching.
                    fragmentTransaction.setMaxLifecycle(MainActivity.this.transFragment, Lifecycle.State.RESUMED);
                }
                fragmentTransaction.commit();
            }
        });
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                openDrawLayout();
            }
        });
        tvPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The policy and terms pages open in WebViewActivity, which receives the address
                // in the "web_url" extra.
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                intent.putExtra("web_url", "https://policy.example/privacy");
                startActivity(intent);
            }
        });
        tvTeamsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                intent.putExtra("web_url", "https://policy.example/terms");
                startActivity(intent);
            }
        });
        tvFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                FeedbackUtils.sendEmail(MainActivity.this, "feedback@mail.example", "Russian Translator");
            }
        });

        ivVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // VIP users see only a toast. Others get the dialog with the values 1 and
                // "vipIcon", unlike the 0 and "enterApp" used at startup.
                if(SpUtils.isVip(MyApp.getContext())){
                    //弹出吐司提示
                    ToastUtils.showToast(MyApp.getContext(),getString(R.string.vip_user_hint));
                }else {
                    VipDialog vipDialog = new VipDialog();
                    vipDialog.setVipValue(1,"vipIcon",false);
                    vipDialog.show(MainActivity.this.getSupportFragmentManager());
                }
            }
        });
        cbxOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is written straight to preferences, and initView restores it on the
                // next start.
                SpUtils.setOffline(MainActivity.this.getApplication(), isChecked);
            }
        });
    }

    private void initView() {
        this.llStatusHeight = findViewById(R.id.ll_main_status_height);
        this.drawerLayout = findViewById(R.id.main_drawlayout);
        this.rbFirst = findViewById(R.id.main_rb_first);
        this.rbSecond = findViewById(R.id.main_rb_second);
        this.radioGroup = findViewById(R.id.rg_bottom_parent);
        this.llContent = findViewById(R.id.ll_main_content);
        this.ivMore = findViewById(R.id.iv_main_title_icon);
        this.tvAboutVersion = findViewById(R.id.tv_about_version);
        this.tvFeedback = findViewById(R.id.tv_left_feedback);
        this.tvShareApp = findViewById(R.id.tv_left_share_app);
        this.tvTransSet = findViewById(R.id.tv_left_trans_set);
        this.tvPolicy = findViewById(R.id.tv_left_policy);
        this.tvTeamsOfService = findViewById(R.id.tv_left_teamsofservice);
        this.ivVip = findViewById(R.id.iv_vip_logo);
        this.cbxOffline = findViewById(R.id.cbx_offline);

        this.fragmentManager = getSupportFragmentManager();
        this.transFragment = new TranslateFragment();
        this.audioFragment = new SecondFragment();

        //两个 fragment 都加入容器，翻译页为当前页，第二页只创建不显示
        FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
        // The CREATED cap keeps the second page from starting, so only the translation page runs
        // until the tab changes; the radio listener raises the cap later.
        fragmentTransaction.add(R.id.ll_main_content, this.transFragment);
        fragmentTransaction.add(R.id.ll_main_content, this.audioFragment);
        fragmentTransaction.setMaxLifecycle(this.transFragment, Lifecycle.State.RESUMED);
        fragmentTransaction.setMaxLifecycle(this.audioFragment, Lifecycle.State.CREATED);
        fragmentTransaction.commit();

        // The spacer gets the status bar's height across the full screen width, so the content
        // below it starts beneath the status bar.
        LinearLayout.LayoutParams statusHeight = new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(getApplication()), ImmersionBar.getStatusBarHeight(this));
        this.llStatusHeight.setLayoutParams(statusHeight);
        // A version name of 1.2, for example, shows as "v 1.2".
        this.tvAboutVersion.setText("v " + AppUtils.getVersionName(this));
        // This is set before initClick attaches the listener, so restoring the saved state does
        // not write it back.
        cbxOffline.setChecked(SpUtils.isOffline(getApplication()));
    }


    /**
     * 注册OCR
     */
    private void initAccessTokenLicenseFile() {
        //初始化时注册许可证书
        OCR.getInstance(this.getApplicationContext()).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
            }

            @Override
            public void onError(OCRError error) {
            }
        }, "aip.license", this);
    }

    public final void openDrawLayout() {
        // Opens the drawer from the start edge, which is the left side in left-to-right layouts.
        drawerLayout.openDrawer(GravityCompat.START);
    }

    private void initVipDialog(){
        boolean[] booleans = SpUtils.getVipDialogState(this);
        //不满足弹窗条件或已是 VIP 时不弹窗
        if(!(booleans[0] && !SpUtils.isVip(this))){
            return;
        }
        // A dialog that was already shown before also suppresses it.
        if(SpUtils.hasShownVipDialog(this)){
            return;
        }
        VipDialog vipDialog = new VipDialog();
        // The second stored flag is passed to the dialog unchanged.
        vipDialog.setVipValue(0,"enterApp",booleans[1]);
        vipDialog.show(getSupportFragmentManager());
    }
}
