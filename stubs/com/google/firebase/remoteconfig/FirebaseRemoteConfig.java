/*
 * Stand-in for Firebase Remote Config, which is not served here and needs Google's servers. With no
 * server, a fetch brings an empty config; it keeps the real rules for when a fetch runs (not again
 * within the minimum fetch interval) and for activation (true only when a newer fetch is waiting).
 * Its state lives in the app's own preferences, as the real one's does.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * fetch and activate always succeed, even with no network, whereas the real fetch fails when it
 * cannot reach the server.
 */
public final class FirebaseRemoteConfig {
    static final long DEFAULT_MINIMUM_FETCH_INTERVAL = 12 * 60 * 60;
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication()
                .getSharedPreferences("com.google.firebase.remoteconfig", Context.MODE_PRIVATE);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        prefs().edit()
                .putLong("minimum_fetch_interval_in_seconds", settings.getMinimumFetchIntervalInSeconds())
                .apply();
        return Tasks.forResult(null);
    }

    public Task<Void> fetch() {
        long interval = prefs().getLong("minimum_fetch_interval_in_seconds", DEFAULT_MINIMUM_FETCH_INTERVAL);
        long lastFetch = prefs().getLong("fetch_time", 0);
        long now = System.currentTimeMillis();
        if (lastFetch > 0 && now - lastFetch < interval * 1000) {
            Log.d("FirebaseRemoteConfig", "Fetch skipped: the last one is less than " + interval + " s old");
        } else {
            prefs().edit().putLong("fetch_time", now).apply();
            Log.d("FirebaseRemoteConfig", "Fetched an empty config (no server)");
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> activate() {
        long fetched = prefs().getLong("fetch_time", 0);
        boolean newer = fetched > prefs().getLong("activated_time", 0);
        if (newer) {
            prefs().edit().putLong("activated_time", fetched).apply();
        }
        return Tasks.forResult(newer);
    }
}
