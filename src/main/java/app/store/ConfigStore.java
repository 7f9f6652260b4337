/*
 * Holds a store backend and an empty HashMap cache; the Context argument is not kept.
 */
package app.store;

import android.content.Context;

import java.util.HashMap;

import app.backend.StoreBackend;

public final class ConfigStore {
    public final HashMap cache = new HashMap();

    public final StoreBackend backend;

    public ConfigStore(Context context, StoreBackend backend) {
        this.backend = backend;
    }
}
