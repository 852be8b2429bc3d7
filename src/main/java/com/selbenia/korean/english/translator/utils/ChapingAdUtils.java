/*
 * Keeps one lazily created instance that gates ad calls on AppUtils.isAdAvailable. loadAd passes
 * code 1 to its listener only when ads are available and otherwise does not call it.
 */
package com.selbenia.korean.english.translator.utils;

import android.app.Activity;
import android.content.Context;

import m.xz.universal.utils.AppUtils;

public class ChapingAdUtils {
    private static ChapingAdUtils mChapingUtils;
    private boolean isLoadingAd = false;

    /**
     * Creates the instance on the first call; later calls return that same instance.
     */
    public static ChapingAdUtils getInstance() {
        if (mChapingUtils == null) {
            mChapingUtils = new ChapingAdUtils();
        }
        return mChapingUtils;
    }

    public interface MyAdListener {
        void callBack(int code);
    }

    public void prepareAd(Context context) {
        if (AppUtils.isAdAvailable(context)) {
        }
    }


    public void loadAd(Activity context, MyAdListener adListener) {
        if (AppUtils.isAdAvailable(context)) {
            adListener.callBack(1);
        }
    }

}
