package activityresult;

import androidx.lifecycle.w_2;

import java.util.ArrayList;

/**
 * Pairs a lifecycle with an observer list that starts out empty.
 */
public final class LifecycleContainer {
  public final w_2 lifecycle;
  public final ArrayList observers;

  public LifecycleContainer(w_2 lifecycle) {
    this.lifecycle = lifecycle;
    this.observers = new ArrayList<>();
  }
}
