/*
 * Static helpers that show a date with its year and time, and open a URL in whatever app handles
 * it.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;

import java.util.Date;

public final class Utils {
    /**
     * Date and time in the device's locale and clock format.
     */
    public static String formatDate(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    public static void openUrl(Context context, String url) {
        // Uri.parse does not check the text; when no app handles the intent, startActivity throws
        // ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
