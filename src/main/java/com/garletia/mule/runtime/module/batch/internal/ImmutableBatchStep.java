/*
 * Keeps only the name of a BatchStep, read once in the constructor. Equality and hash both rest on
 * that name, and equals only matches another ImmutableBatchStep, not other BatchStep types.
 */
package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.BatchStep;

import java.io.Serializable;

/**
 * Immutable version of {@link BatchStep}
 */
public final class ImmutableBatchStep implements BatchStep, Serializable {

  private static final long serialVersionUID = 5985659928000528345L;

  private final String name;

  public ImmutableBatchStep(BatchStep step) {
    this.name = step.getName();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ImmutableBatchStep) {
      return name.equals(((ImmutableBatchStep) obj).getName());
    }

    return false;
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
