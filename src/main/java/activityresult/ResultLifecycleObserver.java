package activityresult;

import android.os.Bundle;

import androidx.lifecycle.m_2;
import androidx.lifecycle.s_2;
import androidx.lifecycle.u_2;

import activityresult.b_2;
import activityresult.f_2;

import java.util.HashMap;

/**
 * Keeps the callback registered under key only while the lifecycle is between start and stop.
 */
public final class ResultLifecycleObserver implements s_2 {

  public final d.g registry;
  public final String key;
  public final b_2 callback;
  public final android.support.v4.media.session.a_2 contract;

  public ResultLifecycleObserver(d.g registry, String key, b_2 callback, android.support.v4.media.session.a_2 contract) {
    this.registry = registry;
    this.key = key;
    this.callback = callback;
    this.contract = contract;
  }

  @Override
  public final void a(u_2 source, m_2 event) {
    if (m_2.ON_START.equals(event)) {
      // Register the callback and deliver any stored result
      HashMap registeredCallbacks = registry.e;
      Bundle savedResults = registry.g;
      HashMap pendingResults = registry.f;
      registeredCallbacks.put(key, new f_2(contract, callback));
      // The pending value is removed before delivery so it reaches the callback once. If a
      // parcelled result also exists, the pending value is delivered first.
      if (pendingResults.containsKey(key)) {
        Object lastValue = pendingResults.get(key);
        pendingResults.remove(key);
        callback.a(lastValue);
      }
      ActivityResult activityResult = savedResults.getParcelable(key);
      if (activityResult != null) {
        savedResults.remove(key);
        callback.a(contract.q(activityResult.data, activityResult.resultCode));
      }
    } else if (m_2.ON_STOP.equals(event)) {
      // Stop drops only the callback. Pending and saved results stay for the next start, while
      // destroy removes the key entirely.
      registry.e.remove(key);
    } else if (m_2.ON_DESTROY.equals(event)) {
      registry.e(key);
    }
  }
}
