/*
 * Activity-result callback that refreshes MainActivity by id. Id 1 calls
 * checkUnusedAppRestrictions; id 0 and every other id call updateAppNotificationsCard.
 */
package app.ui;

import androidx.activity.result.ActivityResultCallback;

import eu.galledor.android.kaktus.MainActivity;

public final class ResultCallback implements ActivityResultCallback {
    public final int id;
    public final MainActivity activity;

    public ResultCallback(MainActivity mainActivity, int id) {
        this.id = id;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.id) {
            case 0:
                MainActivity mainActivity = this.activity;
                mainActivity.updateAppNotificationsCard();
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                mainActivity2.checkUnusedAppRestrictions();
                return;
            default:
                MainActivity mainActivity3 = this.activity;
                mainActivity3.updateAppNotificationsCard();
                return;
        }
    }
}
