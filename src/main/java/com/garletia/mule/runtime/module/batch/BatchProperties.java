/*
 * Holds shared names and defaults for the batch module's variables, registry keys and attributes.
 */
package com.garletia.mule.runtime.module.batch;

import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableList;

import java.util.List;

public interface BatchProperties {

  String BATCH_JOB_INSTANCE_ID_VARIABLE = "batchJobInstanceId";
  String AGGREGATOR_RECORDS = "records";
  String RECORD_VARIABLE_NAME = "_mule_batch_INTERNAL_record";
  String AGGREGATOR_RECORD = "record";
  /**
   * The unmodifiable list of variable names that BatchEvent.extractVariables drops when capturing
   * an event; "rootMessage" has no constant of its own.
   */
  List<String> ALL_INTERNAL_VARS = unmodifiableList(asList(BATCH_JOB_INSTANCE_ID_VARIABLE, AGGREGATOR_RECORDS,
                                                              RECORD_VARIABLE_NAME, AGGREGATOR_RECORD, "rootMessage"));
  String BATCH_INSTANCE_STORE = "batch.instance.store";
  String BATCH_ENGINE = "batch.engine";
  String BATCH_MANAGER = "batch.manager";
  String BATCH_QUEUE_MANAGER = "batch.queue.manager";

  int DEFAULT_BLOCK_SIZE = 100;
  String BATCH_JOB_INSTANCE_ID_ATTRIBUTE_NAME = "job-instance-id";

}
