package m.xz.universal.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string means the version is unknown.
            return "";
        }
    }

    /**
     * Ads come from the ad stand-in (ChapingAdUtils), which is always there.
     */
    public static boolean isAdAvailable(Context context) {
        return true;
    }

    /**
     * Translation runs offline when the user turned the offline switch on.
     */
    public static boolean shouldTranslateOffline(Context context) {
        return SpUtils.isOffline(context);
    }
}
