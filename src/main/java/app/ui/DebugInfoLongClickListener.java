package app.ui;

import a5.n_2;

import aa.g0_2;
import aa.i1_2;
import aa.y_2;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.lifecycle.o_2;
import androidx.lifecycle.p_2;
import androidx.lifecycle.w_2;

import app.debug.DebugInfoSession;
import app.prefs.Prefs;

import e7.r_2;

import eu.galledor.android.kaktus.MainActivity;
import eu.galledor.android.kaktus.R;

import java.util.concurrent.atomic.AtomicReference;

public final class DebugInfoLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public DebugInfoLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows a dialog with a spinner, then loads the debug info in a scope tied to the dialog's
     * lifecycle.
     */
    @Override
    public final boolean onLongClick(View view) {
        int i1 = MainActivity.defaultFlag;
        Context context = this.activity;
        DebugInfoSession debugInfoSession = new DebugInfoSession(context, (byte) 0);
        n_2 dialogBuilder = new n_2(context);
        String string = context.getString(R.string.dialog_debug_info_title);
        ProgressBar progressBar = new ProgressBar(context);
        i.e_2 params = (i.e_2) dialogBuilder.b;
        params.d = string;
        params.n = progressBar;
        DismissClickListener dismissListener = new DismissClickListener(0);
        params.g = params.a.getText(R.string.dialog_debug_info_button_ok);
        params.h = dismissListener;
        params.f = "";
        ButtonClickListener copyListener = new ButtonClickListener(0, debugInfoSession);
        params.i = params.a.getText(R.string.dialog_debug_info_copy_to_clipboard);
        params.j = copyListener;
        // A missing flag reads as false, and a missing refresh time reads as 0.
        boolean z = Prefs.getPrefs(context).getBoolean("fcmTopicNotifications-1", false);
        long j = Prefs.getPrefs(context).getLong("lastSubscriptionRefreshTime-v3", 0L);
        r_2 instanceIdRef = new r_2();
        i.h_2 dialog = dialogBuilder.a();
        dialog.show();
        dialog.r.o.setEnabled(false);
        // Look up the dialog's lifecycle scope, creating and registering it on first use.
        w_2 lifecycle = dialog.e();
        androidx.lifecycle.a_2 scopeHolder = lifecycle.a;
        p_2 scope;
        outer:
        while (true) {
            // Another thread may already have stored a scope, so it is reused.
            scope = (p_2) ((AtomicReference) scopeHolder.n).get();
            if (scope != null) {
                break;
            }
            i1_2 job = new i1_2();
            ha.e_2 dispatcher = g0_2.a;
            u6.h_2 coroutineContext = m2.f_2.p(job, fa.n_2.a.q);
            scope = new p_2(lifecycle, coroutineContext);
            AtomicReference scopeRef = (AtomicReference) scopeHolder.n;
            do {
                // Only the first compareAndSet wins. A losing thread loops back and reads the
                // winner's scope, so each lifecycle gets one scope.
                if (scopeRef.compareAndSet(null, scope)) {
                    ha.e_2 registerDispatcher = g0_2.a;
                    // Registration runs only for the scope that won the race.
                    y_2.l(scope, fa.n_2.a.q, null, new o_2(scope, null, 0), 2);
                    break outer;
                }
            } while (scopeRef.get() == null);
        }
        // The load runs on whichever scope was found or created, using the preferences read before
        // the dialog opened.
        y_2.l(scope, null, null, new LoadDebugInfoBlock(progressBar, dialog, debugInfoSession, instanceIdRef, j, z, string, null), 3);
        return true;
    }
}
