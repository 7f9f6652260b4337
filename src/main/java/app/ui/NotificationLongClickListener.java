/*
 * On a long press, shows an alert for one notification item with a fixed title and a message built
 * from its formatted receive time and its body. The alert has an OK button that dismisses it.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import android.content.Context;
import android.view.View;

import app.notify.NotificationItem;
import app.util.Utils;

import eu.galledor.android.kaktus.MainActivity;
import eu.galledor.android.kaktus.R;

import java.util.Date;

public final class NotificationLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final NotificationItem item;

    public NotificationLongClickListener(MainActivity mainActivity, NotificationItem notificationItem) {
        this.activity = mainActivity;
        this.item = notificationItem;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        Context context = this.activity;
        String title = context.getString(R.string.dialog_notification_received_title);
        NotificationItem item = this.item;
        // receivedAt must be a Date and body a String or null; a body of "Hi" gives "<formatted
        // date> (Hi)", and a null body shows as "(null)".
        String message = Utils.formatDate(context, (Date) item.receivedAt) + " (" + (String) item.body + ")";
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        DismissClickListener dismissListener = new DismissClickListener(1);
        dialogBuilder.setPositiveButton(R.string.generic_alert_button_ok, dismissListener);
        dialogBuilder.create().show();
        // Returning true marks the long press as handled, so no click fires when the finger lifts.
        return true;
    }
}
