/*
 * Deprecated tally of exceptions per runtime class for one batch step, kept in a plain HashMap.
 */
package com.garletia.mule.runtime.module.batch.internal;

import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.util.Preconditions;

/**
 * @deprecated Use {@link DefaultBatchStepErrorSummary} instead
 */
@Deprecated(since = "4.11", forRemoval = true)
public class DefaultBatchStepExceptionSummary implements BatchStepExceptionSummaryAdapter {

  private Map<Class<? extends Exception>, Long> exceptions = new HashMap<>();

  @Override
  public <T extends Exception> void account(T exception) {
    // A null exception is rejected through Preconditions.checkArgument before any counting.
    Preconditions.checkArgument(exception != null, "Cannot register null exception");
    // Counts by runtime class, so a subclass is tallied separately from its parent.
    Class<? extends Exception> clazz = exception.getClass();
    // A missing count starts at 1; otherwise the stored Long is incremented and put back, so two
    // exceptions of the same class give 2.
    Long count = exceptions.get(clazz);
    if (count == null) {
      exceptions.put(clazz, 1L);
    } else {
      exceptions.put(clazz, ++count);
    }
  }

  @Override
  public Map<Class<? extends Exception>, Long> getExceptionsCount() {
    // Exposes the live map itself, so callers see later counts and can modify it.
    return exceptions;
  }
}
