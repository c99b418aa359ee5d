/*
 * Counts the consumers holding a record and completes the future when a decrement brings that
 * count back to zero.
 */
package com.garletia.mule.runtime.module.batch.internal.engine;

import com.garletia.mule.runtime.module.batch.api.record.RecordCompletionTracker;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link RecordCompletionTracker} that completes once the number of consumers holding its record falls back to zero.
 */
public class RecordCompletableFuture extends CompletableFuture<Void> implements RecordCompletionTracker {

  private final AtomicInteger consumers = new AtomicInteger();

  @Override
  public void incrementConsumers() {
    consumers.incrementAndGet();
  }

  @Override
  public void decrementConsumers() {
    // Only a decrement that lands exactly on zero completes the future. A tracker that is never
    // incremented never completes, and later increments cannot undo a completion.
    if (consumers.decrementAndGet() == 0) {
      complete(null);
    }
  }
}
