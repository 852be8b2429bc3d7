// Stand-in: the app store's billing service. It answers unpaid: a purchase never completes and a
// purchase query finds nothing.
package appstore;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class BillingService {
    private BillingService() {
    }

    public interface PurchaseCallback {
        void onPurchaseResult(boolean paid);
    }

    public interface QueryCallback {
        void onPurchases(List<String> ownedProductIds);
    }

    public static void purchase(Activity activity, String productId, String productType, PurchaseCallback callback) {
        callback.onPurchaseResult(false);
    }

    public static void queryPurchases(Context context, String productType, QueryCallback callback) {
        callback.onPurchases(Collections.emptyList());
    }
}
