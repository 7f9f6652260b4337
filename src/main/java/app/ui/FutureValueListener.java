/*
 * get blocks if the future is not done yet, so this runnable belongs on a listener that fires
 * after completion; a failed or interrupted get is logged, and the consumer then never receives a
 * value.
 */
package app.ui;

import android.util.Log;

import androidx.core.util.Consumer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Runs once the future is done and hands its value to the consumer.
 */
public final class FutureValueListener<T> implements Runnable {
    public final Future<T> future;
    public final Consumer<T> consumer;

    public FutureValueListener(Future<T> future, Consumer<T> consumer) {
        this.future = future;
        this.consumer = consumer;
    }

    @Override
    public final void run() {
        try {
            consumer.accept(future.get());
        } catch (ExecutionException | InterruptedException e) {
            Log.e("DobijeckaLog", "No value from the future", e);
        }
    }
}
