/*
 * Mule component that carries the list of batch steps, stored by the setter and returned as the
 * same list reference.
 */
package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;

import java.util.List;

import org.mule.runtime.api.component.AbstractComponent;

public class BatchRecordProcessors extends AbstractComponent {

  /**
   * Null until setSteps is called.
   */
  private List<BatchStepAdapter> steps;

  public List<BatchStepAdapter> getSteps() {
    return steps;
  }

  public void setSteps(List<BatchStepAdapter> steps) {
    this.steps = steps;
  }
}
