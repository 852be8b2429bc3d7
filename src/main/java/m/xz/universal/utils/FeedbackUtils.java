/*
 * Opens a mail app with the address and subject filled in.
 */
package m.xz.universal.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FeedbackUtils {

    /**
     * Opens a mail app with the address and subject filled in.
     */
    public static void sendEmail(Context context, String email, String subject) {
        // ACTION_SENDTO with a mailto URI matches only mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no mail app installed, nothing opens and the error is only logged.
            e.printStackTrace();
        }
    }
}
