/*
 * Navigation click handler chosen by id: 0 opens a fixed web page from MainActivity, 1 and 2 run
 * MainActivity's notification-settings and hibernation-settings launchers with null input, and any
 * other id finishes an AboutActivity. The target must be a MainActivity for ids 0 to 2 and an
 * AboutActivity otherwise, or the cast throws ClassCastException.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import eu.galledor.android.kaktus.AboutActivity;
import eu.galledor.android.kaktus.MainActivity;

import app.util.Utils;

public final class NavClickListener implements View.OnClickListener {
    public final int id;
    public final AppCompatActivity target;

    public NavClickListener(AppCompatActivity activity, int id) {
        this.id = id;
        this.target = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                Utils.openUrl(mainActivity, "https://www.mujkaktus.cz/chces-pridat");
                return;
            case 1:
                ((MainActivity) this.target).notificationSettingsLauncher.launch(null);
                return;
            case 2:
                ((MainActivity) this.target).hibernationSettingsLauncher.launch(null);
                return;
            default:
                AboutActivity aboutActivity = (AboutActivity) this.target;
                aboutActivity.finish();
                return;
        }
    }
}
