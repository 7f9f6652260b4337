/*
 * Handles clicks for MainActivity, with the action chosen by id. The non-zero action does not act
 * on the clicked view; it arms the target view so that a later long press on it opens the
 * debug-info dialog through DebugInfoLongClickListener.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import app.notify.NotificationItem;
import app.util.Utils;

import eu.galledor.android.kaktus.MainActivity;

public final class ListenerClickListener implements View.OnClickListener {
    public final int id;
    public final MainActivity activity;
    public final Object target;

    public ListenerClickListener(MainActivity mainActivity, Object target, int id) {
        this.id = id;
        this.activity = mainActivity;
        this.target = target;
    }

    /**
     * Id 0 treats target as a NotificationItem and opens its url, or a fixed page when the url is
     * null. Other ids treat it as a View.
     */
    @Override
    public final void onClick(final View view) {
        switch (this.id) {
            case 0:
                MainActivity activity = this.activity;
                NotificationItem item = (NotificationItem) this.target;
                Context context = activity;
                // The cast requires item.url to hold a String or null.
                String url = (String) item.url;
                if (url == null) {
                    url = "https://www.mujkaktus.cz/chces-pridat";
                }
                Utils.openUrl(context, url);
                return;
            default:
                Object obj = this.target;
                MainActivity mainActivity = this.activity;
                ((View) obj).setOnLongClickListener(new DebugInfoLongClickListener(mainActivity));
                return;
        }
    }
}
