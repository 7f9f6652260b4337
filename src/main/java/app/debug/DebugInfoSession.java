/*
 * Carries the Context that LoadDebugInfoBlock uses to read strings and format the refresh date.
 */
package app.debug;

import android.content.Context;

/**
 * The context of one debug-info dialog, for the messages shown while it loads.
 */
public final class DebugInfoSession {
    public final Context context;

    public DebugInfoSession(Context context) {
        this.context = context;
    }
}
