/*
 * Extends the step error summary with a write method that tallies a batch error into its counts.
 */
package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepErrorSummary;

public interface BatchStepErrorSummaryAdapter extends BatchStepErrorSummary {

  void account(BatchError error);

}
