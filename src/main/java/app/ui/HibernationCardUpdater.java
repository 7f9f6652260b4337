/*
 * Consumes an unused-app-restrictions status and shows or hides the hibernation card on
 * MainActivity to match.
 */
package app.ui;

import android.view.View;

import androidx.core.content.UnusedAppRestrictionsConstants;
import androidx.core.util.Consumer;

import eu.galledor.android.kaktus.MainActivity;
import eu.galledor.android.kaktus.R;

public final class HibernationCardUpdater implements Consumer<Integer> {
    public final MainActivity activity;

    public HibernationCardUpdater(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The card shows while unused-app restrictions are on, so the user can turn them off.
     */
    @Override
    public final void accept(Integer status) {
        // Only the three states in which restrictions are on count; DISABLED,
        // FEATURE_NOT_AVAILABLE, ERROR and any other code hide the card.
        boolean enabled = status == UnusedAppRestrictionsConstants.API_30_BACKPORT
                || status == UnusedAppRestrictionsConstants.API_30
                || status == UnusedAppRestrictionsConstants.API_31;
        activity.findViewById(R.id.cv_app_hibernation).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
