/*
 * Declares a consumer counter that a Record holds as its completion callback.
 */
package com.garletia.mule.runtime.module.batch.api.record;

public interface RecordCompletionTracker {

  void incrementConsumers();

  void decrementConsumers();


}
