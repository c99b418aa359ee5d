package com.garletia.mule.runtime.module.batch.api.extension.structure;

import java.io.Serializable;
import java.util.Date;

import org.mule.api.annotation.NoImplement;

/**
 * One execution of a batch job: its id, the job it belongs to, its status and its result.
 */
@NoImplement
public interface BatchJobInstance extends Serializable {

  /**
   * @return the id of this instance
   */
  String getId();

  /**
   * @return the name of the job this instance executes
   */
  String getOwnerJobName();

  /**
   * @return the current status of this instance
   */
  BatchJobInstanceStatus getStatus();

  /**
   * @return the result of this instance so far
   */
  BatchJobResult getResult();

  /**
   * @return the number of records this instance loaded
   */
  long getRecordCount();

  /**
   * @return when this instance was created
   */
  Date getCreationTime();
}
