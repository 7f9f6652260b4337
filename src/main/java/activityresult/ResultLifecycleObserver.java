/*
 * Ties a result callback's registration in ResultRegistry to lifecycle events for one key.
 * ON_START puts the callback with its contract into keyToCallback and hands over any results kept
 * for the key. ON_STOP removes only that callback entry, and ON_DESTROY unregisters the key
 * through the registry. Other events do nothing.
 */
package activityresult;

import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;

public final class ResultLifecycleObserver implements LifecycleEventObserver {

  public final ResultRegistry registry;
  public final String key;
  public final ActivityResultCallback callback;
  public final ActivityResultContract contract;

  public ResultLifecycleObserver(ResultRegistry registry, String key, ActivityResultCallback callback, ActivityResultContract contract) {
    this.registry = registry;
    this.key = key;
    this.callback = callback;
    this.contract = contract;
  }

  @Override
  public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
    if (Lifecycle.Event.ON_START.equals(event)) {
      // Register the callback and deliver any stored result
      HashMap registeredCallbacks = registry.keyToCallback;
      Bundle savedResults = registry.pendingResults;
      HashMap pendingResults = registry.parsedPendingResults;
      registeredCallbacks.put(key, new CallbackAndContract(contract, callback));
      // An already parsed result is delivered first. Each result is removed before the callback
      // runs, so it is delivered only once.
      if (pendingResults.containsKey(key)) {
        Object lastValue = pendingResults.get(key);
        pendingResults.remove(key);
        callback.onActivityResult(lastValue);
      }
      // A raw ActivityResult saved in the Bundle is parsed through the contract. If both kinds of
      // result exist, the callback fires twice.
      ActivityResult activityResult = savedResults.getParcelable(key);
      if (activityResult != null) {
        savedResults.remove(key);
        callback.onActivityResult(contract.parseResult(activityResult.resultCode, activityResult.data));
      }
    } else if (Lifecycle.Event.ON_STOP.equals(event)) {
      registry.keyToCallback.remove(key);
    } else if (Lifecycle.Event.ON_DESTROY.equals(event)) {
      registry.unregister(key);
    }
  }
}
