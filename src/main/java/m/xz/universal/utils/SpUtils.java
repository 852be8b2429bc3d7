/*
 * Reads and writes one private preferences file through sp. Each getter returns a fixed default
 * for a key never written: true for first_open, and false or 0 for the rest. Setters write with
 * apply, which saves to disk asynchronously but makes the value readable at once.
 */
package m.xz.universal.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and counters, in one SharedPreferences file.
 */
public class SpUtils {
    private static final String SP_NAME = "translator_sp";
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long RATE_INTERVAL_MS = 24 * 60 * 60 * 1000L;

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isFirstOpen(Context context) {
        return sp(context).getBoolean("first_open", true);
    }

    public static void setFirstOpen(Context context, boolean firstOpen) {
        sp(context).edit().putBoolean("first_open", firstOpen).apply();
    }

    public static boolean isVip(Context context) {
        return sp(context).getBoolean("is_vip", false);
    }

    public static void setVip(Context context, boolean vip) {
        sp(context).edit().putBoolean("is_vip", vip).apply();
    }

    public static boolean isOffline(Context context) {
        return sp(context).getBoolean("offline", false);
    }

    public static void setOffline(Context context, boolean offline) {
        sp(context).edit().putBoolean("offline", offline).apply();
    }

    public static int getModelPageShowAdCount(Context context) {
        // Stored as given; the caller increments this and the other counters itself.
        return sp(context).getInt("model_page_show_ad_count", 0);
    }

    public static void setModelPageShowAdCount(Context context, int count) {
        sp(context).edit().putInt("model_page_show_ad_count", count).apply();
    }

    public static int getTransTimes(Context context) {
        return sp(context).getInt("trans_times", 0);
    }

    public static void setTransTimes(Context context, int times) {
        sp(context).edit().putInt("trans_times", times).apply();
    }

    public static int getSpeechTimes(Context context) {
        return sp(context).getInt("speech_times", 0);
    }

    public static void setSpeechTimes(Context context, int times) {
        sp(context).edit().putInt("speech_times", times).apply();
    }

    /**
     * [0]: whether the VIP dialog may open on entering the app (it may); [1]: whether that dialog
     * is forced, i.e. only its own close button dismisses it (it is not).
     */
    public static boolean[] getVipDialogState(Context context) {
        return new boolean[]{true, false};
    }

    public static boolean hasShownVipDialog(Context context) {
        // Written by VipDialog when its type 0 offer is created.
        return sp(context).getBoolean("vip_dialog_shown", false);
    }

    public static void setShownVipDialog(Context context, boolean shown) {
        sp(context).edit().putBoolean("vip_dialog_shown", shown).apply();
    }

    public static boolean isRated(Context context) {
        return sp(context).getBoolean("rated", false);
    }

    public static void setRated(Context context, boolean rated) {
        sp(context).edit().putBoolean("rated", rated).apply();
    }

    /**
     * The rate dialog shows at most once a day.
     */
    public static boolean canShowRate(Context context) {
        // A time never stored reads as 0, so the rate dialog is allowed at first; after a showing
        // at time T, it is allowed again from T plus 86,400,000 ms.
        return System.currentTimeMillis() - sp(context).getLong("rate_shown_time", 0) >= RATE_INTERVAL_MS;
    }

    public static void setRateShownTime(Context context, long time) {
        sp(context).edit().putLong("rate_shown_time", time).apply();
    }
}
