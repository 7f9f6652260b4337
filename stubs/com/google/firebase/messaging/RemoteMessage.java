/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: the message's Bundle as it arrived, and
 * its data map, which the receiving service fills once from that Bundle.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

/**
 * data starts null; the real getData never returns null.
 */
public final class RemoteMessage {
    public final Bundle bundle;
    public Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
