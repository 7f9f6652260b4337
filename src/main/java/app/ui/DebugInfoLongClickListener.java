/*
 * On a long press, builds a debug-info dialog for MainActivity and starts loading its data in a
 * coroutine. The dialog first shows a spinner and an empty message, with an OK button that
 * dismisses it and a copy button handled by ButtonClickListener id 0. The stored subscription flag
 * and last refresh time are read now and passed, with a shared instanceIdRef, the dialog and the
 * progress bar, to LoadDebugInfoBlock.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleCoroutineScope;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.lifecycle.LifecycleKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Ref;

import app.debug.DebugInfoSession;
import app.prefs.Prefs;

import kotlinx.coroutines.BuildersKt;

import eu.galledor.android.kaktus.MainActivity;
import eu.galledor.android.kaktus.R;

import kotlinx.coroutines.CoroutineStart;

public final class DebugInfoLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public DebugInfoLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        Context context = this.activity;
        DebugInfoSession debugInfoSession = new DebugInfoSession(context);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        String title = context.getString(R.string.dialog_debug_info_title);
        ProgressBar progressBar = new ProgressBar(context);
        dialogBuilder.setTitle(title);
        dialogBuilder.setView(progressBar);
        DismissClickListener dismissListener = new DismissClickListener(0);
        dialogBuilder.setPositiveButton(R.string.dialog_debug_info_button_ok, dismissListener);
        // An empty message, rather than none, keeps the dialog's message view in its layout, so
        // text set on the dialog after it is shown can appear.
        dialogBuilder.setMessage("");
        ButtonClickListener copyListener = new ButtonClickListener(0, debugInfoSession);
        dialogBuilder.setNegativeButton(R.string.dialog_debug_info_copy_to_clipboard, copyListener);
        // False and 0 are the defaults when nothing has been stored yet.
        boolean subscribed = Prefs.getPrefs(context).getBoolean("fcmTopicNotifications-1", false);
        long lastRefresh = Prefs.getPrefs(context).getLong("lastSubscriptionRefreshTime-v3", 0L);
        // Starts empty and is shared by reference with LoadDebugInfoBlock, so anything holding the
        // same ref sees what it stores.
        Ref.ObjectRef instanceIdRef = new Ref.ObjectRef();
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // This runs after show(), because the dialog's buttons are created only then; OK stays
        // disabled until code elsewhere enables it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        // The dialog's lifecycle scope, created and registered on first use, ends when the dialog
        // closes.
        Lifecycle lifecycle = dialog.getLifecycle();
        LifecycleCoroutineScope scope = LifecycleKt.getCoroutineScope(lifecycle);
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LoadDebugInfoBlock(progressBar, dialog, debugInfoSession, instanceIdRef, lastRefresh, subscribed, title));
        // Returning true consumes the long press.
        return true;
    }
}
