/*
 * On click, logs event code 8 with an empty bundle, puts a fixed number on the clipboard as both
 * its label and its text, then starts the intent given at construction from the AboutActivity.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.util.EventLogger;

import eu.galledor.android.kaktus.AboutActivity;

public final class CopyIdClickListener implements View.OnClickListener {
    public final AboutActivity activity;
    public final EventLogger eventLogger;
    public final Intent intent;

    public CopyIdClickListener(AboutActivity aboutActivity, EventLogger eventLogger, Intent intent) {
        this.activity = aboutActivity;
        this.eventLogger = eventLogger;
        this.intent = intent;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(final View view) {
        Context context = this.activity;
        EventLogger eventLogger = this.eventLogger;
        Bundle bundle = new Bundle();
        eventLogger.logEvent(8, bundle);
        Object systemService = context.getSystemService("clipboard");
        ((ClipboardManager) systemService).setPrimaryClip(ClipData.newPlainText("700000000", "700000000"));
        // This runs after the copy, so the clipboard already holds the number when the next screen
        // starts.
        context.startActivity(intent);
    }
}
