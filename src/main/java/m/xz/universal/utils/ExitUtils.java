package m.xz.universal.utils;

import android.app.Activity;
import android.os.SystemClock;

import com.selbenia.korean.english.translator.R;

/**
 * Back twice to leave: the first press warns, a second one within two seconds finishes the
 * activity.
 */
public class ExitUtils {
    private static final long EXIT_INTERVAL_MS = 2000;
    /**
     * Shared by every activity for the life of the process. 0 means no pending press.
     */
    private static long lastBackTime;

    public static boolean handleBackKey(Activity activity) {
        long now = SystemClock.uptimeMillis();
        // For example, presses at 1000 and 2500 ms exit, while 1000 and 3100 ms warn again.
        if (lastBackTime == 0 || now - lastBackTime > EXIT_INTERVAL_MS) {
            lastBackTime = now;
            ToastUtils.showToast(activity, activity.getString(R.string.exit_hint));
        } else {
            lastBackTime = 0;
            activity.finish();
        }
        // The back key is always consumed.
        return true;
    }
}
