/*
 * Edits text for translation on its own screen and returns it to the caller as an activity result.
 * onCreate binds the views and the incoming "input_content" text, attaches the listeners, then
 * focuses the field and opens the keyboard. The cancel button's label also acts as state: it reads
 * clear while the trimmed text is non-empty and cancel otherwise, and the cancel handler branches
 * on that label. Both exits set TranslateFragment.INPUT_RESULT_CODE with a "trans_content" extra,
 * which is empty on cancel.
 */
package com.selbenia.korean.english.translator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.selbenia.korean.english.translator.R;
import com.selbenia.korean.english.translator.fragment.TranslateFragment;

public class InputActivity extends AppCompatActivity {
    private EditText etInput;
    private TextView tvCancel,tvConfirm;
    private String intentStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);

        ImmersionBar.with(this)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                .init();

        // The order matters: initView assigns the views and intentStr that initClick and showInput
        // read.
        initView();
        initClick();
        showInput();
    }

    private void initClick() {
        tvCancel.setOnClickListener(this::onCancelClick);
        tvConfirm.setOnClickListener(this::onConfirmClick);
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty, so "   " keeps the cancel label.
                if (TextUtils.isEmpty(etInput.getText().toString().trim())) {
                    tvCancel.setText(getString(R.string.input_cancel));
                } else {
                    tvCancel.setText(getString(R.string.input_clear));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initView() {
        etInput = findViewById(R.id.et_input_content);
        tvCancel = findViewById(R.id.tv_input_cancel);
        tvConfirm = findViewById(R.id.tv_input_trans);
        intentStr = getIntent().getStringExtra("input_content");
        if (!TextUtils.isEmpty(intentStr)) {
            etInput.setText(intentStr);
            // The label is set by hand here because the watcher is attached later, in initClick,
            // and does not see this prefill.
            tvCancel.setText(getString(R.string.input_clear));
        }
    }

    private void onCancelClick(View view) {
        //有内容时清空，否则取消
        if (getString(R.string.input_clear).equals(tvCancel.getText())) {
            etInput.setText("");
        } else {
            //取消按钮还需要返回空字符串
            Intent intent = new Intent();
            intent.putExtra("trans_content", "");
            // The caller gets the same result code as on confirm, so it must treat an empty
            // "trans_content" as a cancel.
            setResult(TranslateFragment.INPUT_RESULT_CODE, intent);
            finishAfterTransition();
        }
    }

    private void onConfirmClick(View v) {
        toTrans();
    }

    private void toTrans() {
        String transContent = etInput.getText().toString().trim();
        // Empty or whitespace-only input leaves the screen open and returns nothing; otherwise "
        // hello " is sent back as "hello".
        if (TextUtils.isEmpty(transContent)) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("trans_content", transContent);
        setResult(TranslateFragment.INPUT_RESULT_CODE, intent);
        finishAfterTransition();
    }

    /**
     * 让输入框获取焦点，光标移到末尾并弹出软键盘
     */
    public void showInput() {
        try {
            etInput.setFocusable(true);
            etInput.setFocusableInTouchMode(true);
            etInput.requestFocus();
            if (TextUtils.isEmpty(intentStr)) {
                etInput.setSelection(0);
            } else {
                // The field already holds intentStr, so its length puts the cursor after the last
                // character.
                etInput.setSelection(intentStr.length());
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
