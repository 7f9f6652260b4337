/*
 * Opens the private file named after the package plus "_preferences", the same name the platform
 * gives its default preferences.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file, shared by the screens, the messaging service and the workers.
 */
public final class Prefs {
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
