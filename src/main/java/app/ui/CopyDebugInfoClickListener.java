/*
 * Copies a JSON summary of debug state to the clipboard on click, under the given label. The
 * instance id is read from instanceIdRef at click time, not at construction, so a value stored
 * there later is picked up; lastRefresh and subscribed are fixed when the listener is built.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import kotlin.jvm.internal.Ref;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class CopyDebugInfoClickListener implements View.OnClickListener {
    public final Ref.ObjectRef instanceIdRef;
    public final long lastRefresh;
    public final boolean subscribed;
    public final Button button;
    public final String label;

    public CopyDebugInfoClickListener(Ref.ObjectRef instanceIdRef, long lastRefresh, boolean subscribed, Button button, String label) {
        this.instanceIdRef = instanceIdRef;
        this.lastRefresh = lastRefresh;
        this.subscribed = subscribed;
        this.button = button;
        this.label = label;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        try {
            JSONObject json = new JSONObject();
            // org.json's put removes the key when the value is null, so the instanceId key is left
            // out while the ref is still empty.
            json.put("instanceId", this.instanceIdRef.element);
            // lastRefresh is epoch milliseconds, formatted in the default time zone with a US
            // locale so the digits stay ASCII; 0 gives 1970-01-01 00:00:00 in UTC.
            json.put("lastRefresh", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(this.lastRefresh)));
            json.put("subscribed", this.subscribed);
            Context context = this.button.getContext();
            Object systemService = context.getSystemService("clipboard");
            ((ClipboardManager) systemService).setPrimaryClip(ClipData.newPlainText(this.label, json.toString()));
        } catch (JSONException e) {
            // The JSONException escapes unchanged even though onClick declares no checked
            // exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception unchanged, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
