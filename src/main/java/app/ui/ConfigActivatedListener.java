/*
 * Logs the activation task's outcome: on success its Boolean result, which MainActivityTest
 * expects to be false on the first start and true once a fetched config is activated; on failure a
 * warning with the exception.
 */
package app.ui;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Reports whether activating the fetched remote config changed the active one.
 */
public final class ConfigActivatedListener implements OnCompleteListener<Boolean> {
    @Override
    public final void onComplete(Task<Boolean> task) {
        if (task.isSuccessful()) {
            Log.d("DobijeckaLog", "Remote config activated, updated: " + task.getResult());
        } else {
            Log.w("DobijeckaLog", "Remote config activation failed", task.getException());
        }
    }
}
