package com.selbenia.korean.english.translator.utils;

import android.app.Activity;

public class BillingUtils {
    public interface BillingListener {
        void success();
    }

    /**
     * The body is empty: the listener is never called, so a purchase never completes.
     */
    public void billing(Activity cxt, String sku_id, String sku_type, BillingListener listener) {
    }

    public void querySub(Activity activity) {
    }

}
