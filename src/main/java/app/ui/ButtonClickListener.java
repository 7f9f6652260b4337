/*
 * Dialog button handler chosen by id. Id 0 shows the dialog_debug_info_copy_unavailable string as
 * a short toast in the DebugInfoSession's context; any other id asks MainActivity's permission
 * launcher for the notification permission.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import app.debug.DebugInfoSession;

import eu.galledor.android.kaktus.MainActivity;
import eu.galledor.android.kaktus.R;

public final class ButtonClickListener implements DialogInterface.OnClickListener {
    public final int id;
    /**
     * Its type must match id: a DebugInfoSession for 0 and a MainActivity otherwise, or onClick
     * throws ClassCastException.
     */
    public final Object target;

    public ButtonClickListener(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.id) {
            case 0:
                Toast.makeText(((DebugInfoSession) this.target).context, R.string.dialog_debug_info_copy_unavailable, Toast.LENGTH_SHORT).show();
                return;
            default:
                ((MainActivity) this.target).permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                return;
        }
    }
}
