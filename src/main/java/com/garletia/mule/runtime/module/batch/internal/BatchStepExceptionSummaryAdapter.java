/*
 * Adapter, marked deprecated and for removal, that adds a method for recording an exception into a
 * step exception summary.
 */
package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepExceptionSummary;

@Deprecated(since = "4.11", forRemoval = true)
public interface BatchStepExceptionSummaryAdapter extends BatchStepExceptionSummary {

  <T extends Exception> void account(T exception);
}
