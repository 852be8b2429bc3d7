package com.selbenia.korean.english.translator.utils;

import android.app.Activity;

import com.selbenia.korean.english.translator.R;

import appstore.BillingService;
import m.xz.universal.utils.SpUtils;
import m.xz.universal.utils.ToastUtils;

public class BillingUtils {
    public interface BillingListener {
        void success();
    }

    /**
     * Buys the product through the app store; only a paid purchase makes the user VIP and calls
     * the listener.
     */
    public void billing(Activity cxt, String sku_id, String sku_type, BillingListener listener) {
        BillingService.purchase(cxt, sku_id, sku_type, paid -> {
            if (paid) {
                SpUtils.setVip(cxt, true);
                listener.success();
            } else {
                ToastUtils.showToast(cxt, cxt.getString(R.string.vip_buy_failed));
            }
        });
    }

    /**
     * An owned subscription makes the user VIP.
     */
    public void querySub(Activity activity) {
        BillingService.queryPurchases(activity, "subs", ownedProductIds -> {
            if (!ownedProductIds.isEmpty()) {
                SpUtils.setVip(activity, true);
            }
        });
    }

}
