/*
 * Keeps a registry and a key so the caller can later drop that key with unregister; only those two
 * values are stored.
 */
package activityresult;

import androidx.activity.result.contract.ActivityResultContract;

public final class RegistryUnregister {
  public final ResultRegistry registry;
  public final String key;

  public RegistryUnregister(ResultRegistry registry, String key, ActivityResultContract contract) {
    this.registry = registry;
    this.key = key;
  }

  // Removes this key from the registry
  public final void unregister() {
    registry.unregister(key);
  }
}
