/*
 * Stand-in for Firebase Cloud Messaging, which needs Play services and Google's servers. Topic
 * subscriptions and this device's token are recorded in the app's own preferences; like the real
 * one, a subscription fails while the device has no network connection. The real library takes the
 * context from FirebaseApp; this one takes the running application.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The token is a random UUID made on the first getToken and read back afterwards, where the real
 * one is issued by Google's servers.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication()
                .getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    /**
     * Any topic string is stored unchecked, where the real library rejects malformed names.
     */
    public Task<Void> subscribeToTopic(String topic) {
        ConnectivityManager connectivity =
                ActivityThread.currentApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        Set<String> topics = new HashSet<>(prefs().getStringSet("topics", new HashSet<>()));
        topics.add(topic);
        prefs().edit().putStringSet("topics", topics).apply();
        return Tasks.forResult(null);
    }

    public Task<String> getToken() {
        String token = prefs().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs().edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
