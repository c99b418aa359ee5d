/*
 * Carries a batch job instance as the source of a custom runtime notification, along with an int
 * action code; LOAD_PHASE_PROGRESS is the only code defined here.
 */
package com.garletia.mule.runtime.module.batch.api.notification;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;

import org.mule.runtime.api.notification.CustomNotification;

/**
 * Notification of something that happened to a batch job instance, which is its source.
 */
public class BatchNotification extends CustomNotification {

  /**
   * A block of records was loaded into the instance's queue.
   */
  public static final int LOAD_PHASE_PROGRESS = 1;

  public BatchNotification(BatchJobInstance jobInstance, int action) {
    super(jobInstance, action);
  }
}
