/*
 * Pairs a result callback with the contract that parses results for it; ResultRegistry keeps one
 * such pair per key in keyToCallback.
 */
package activityresult;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;

public final class CallbackAndContract {
  public final ActivityResultContract contract;
  public final ActivityResultCallback callback;

  public CallbackAndContract(ActivityResultContract contract, ActivityResultCallback callback) {
    this.contract = contract;
    this.callback = callback;
  }
}
