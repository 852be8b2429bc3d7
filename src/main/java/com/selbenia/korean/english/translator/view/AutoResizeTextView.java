/*
 * Shrinks the text whenever the view's size or text changes. Starting from the size it was
 * constructed with, it lays the text out again one pixel smaller each time until the text fits the
 * height or the 12sp floor is reached.
 */
package com.selbenia.korean.english.translator.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, from the size it is given down to a floor, until the text
 * fits its height.
 */
public class AutoResizeTextView extends TextView {
    private static final float MIN_TEXT_SIZE_SP = 12;
    /**
     * Held in pixels, since getTextSize returns pixels.
     */
    private final float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    private void fitText() {
        int width = getWidth() - getTotalPaddingLeft() - getTotalPaddingRight();
        int height = getHeight() - getTotalPaddingTop() - getTotalPaddingBottom();
        // The zero check covers the calls to onTextChanged made while TextView's own constructor
        // sets text, before this field is assigned; an unmeasured view, of width or height 0, is
        // skipped too.
        if (width <= 0 || height <= 0 || maxTextSize == 0) {
            return;
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        // Measuring uses a copy, so the view's own paint changes only through setTextSize below.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // For example, with a max of 40.5px and a floor of 36px, it tries 40.5, 39.5 and so on
        // down to 36.5; if none fits, the loop exits at 35.5.
        for (; size > minSize; size -= 1) {
            paint.setTextSize(size);
            StaticLayout layout = StaticLayout.Builder.obtain(getText(), 0, getText().length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                    .build();
            if (layout.getHeight() <= height) {
                break;
            }
        }
        // Clamps the 35.5 of that example back up to the 36px floor.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minSize));
    }
}
