package activityresult;

import com.google.android.gms.internal.measurement.y3_2;

/**
 * Bound to a single key. The contract argument is accepted but not kept.
 */
public final class RegistryUnregister extends y3_2 {
  public final d.g registry;
  public final String key;

  public RegistryUnregister(d.g registry, String key, android.support.v4.media.session.a_2 contract) {
    this.registry = registry;
    this.key = key;
  }

  // Removes this key from the registry
  public final void H() {
    registry.e(key);
  }
}
