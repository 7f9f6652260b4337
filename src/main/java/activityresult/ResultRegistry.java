/*
 * Holds, per key, the registered callback and any results waiting for it; unregister drops all
 * three entries for a key together.
 */
package activityresult;

import android.os.Bundle;

import java.util.HashMap;

/**
 * The callbacks registered by key, with the results that arrived while no callback was there.
 */
public final class ResultRegistry {
  /**
   * At most one callback and contract per key; a second put replaces the first.
   */
  public final HashMap<String, CallbackAndContract> keyToCallback = new HashMap<>();
  // Results already parsed by their contract, handed over as they are.
  public final HashMap<String, Object> parsedPendingResults = new HashMap<>();
  // Parcelled ActivityResults, parsed by the contract when they are handed over.
  public final Bundle pendingResults = new Bundle();

  public final void unregister(String key) {
    keyToCallback.remove(key);
    parsedPendingResults.remove(key);
    pendingResults.remove(key);
  }
}
