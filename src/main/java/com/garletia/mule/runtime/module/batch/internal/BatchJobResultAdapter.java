package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.privileged.BatchStepResultsProvider;

import java.util.Collection;

public interface BatchJobResultAdapter extends BatchJobResult, BatchStepResultsProvider {

  /**
   * Returns the new start mark. stopClock adds the time since the last mark to a running total.
   */
  long startClock();

  long stopClock();

  /**
   * Returns the running total after adding howMany.
   */
  long incrementLoadedRecords(long howMany);

  /**
   * Updates this result for the given {@link BatchJobAdapter} with the information of the given {@link Record}s.
   */
  void updateFor(BatchJobAdapter job, Collection<Record> records);

  void setTotalRecords(long totalRecords);

  /**
   * Sets the {@link BatchError} for the input phase.
   */
  void setInputPhaseError(BatchError error);

  /**
   * A non-null error marks its phase as failed. The isFailedOn checks only compare the stored
   * error against null.
   */
  void setLoadingPhaseError(BatchError error);

  void setOnCompletePhaseError(BatchError error);
}
