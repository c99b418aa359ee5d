/*
 * Registers the batch module's services with the runtime's customization hook. Each goes under the
 * BatchProperties name through which DefaultBatchEngine and DefaultBatchJob receive it via @Named,
 * so that the store, queue manager, engine and manager are created and injected by the runtime
 * rather than built by hand.
 */
package com.garletia.mule.runtime.module.batch.internal.config;

import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_ENGINE;
import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_INSTANCE_STORE;
import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_MANAGER;
import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_QUEUE_MANAGER;

import com.garletia.mule.runtime.module.batch.internal.DefaultBatchManager;
import com.garletia.mule.runtime.module.batch.internal.engine.DefaultBatchEngine;
import com.garletia.mule.runtime.module.batch.internal.engine.InMemoryBatchJobInstanceStore;
import com.garletia.mule.runtime.module.batch.internal.engine.queue.DefaultBatchQueueManager;

import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.config.custom.ServiceConfigurator;

/**
 * Registers the batch engine, its instance store, the batch manager and the batch queue manager under their
 * {@code BatchProperties} names, where the runtime creates them and injects them into each other.
 */
public class BatchServicesConfigurator implements ServiceConfigurator {

  @Override
  public void configure(CustomizationService customizationService) {
    // The store and queue manager names must match the @Named injection points in
    // DefaultBatchEngine and DefaultBatchJob; changing a constant changes what they receive.
    customizationService.registerCustomServiceClass(BATCH_INSTANCE_STORE, InMemoryBatchJobInstanceStore.class, true);
    customizationService.registerCustomServiceClass(BATCH_QUEUE_MANAGER, DefaultBatchQueueManager.class, true);
    // The engine is injected into DefaultBatchJob under BATCH_ENGINE and itself receives the two
    // services registered above.
    customizationService.registerCustomServiceClass(BATCH_ENGINE, DefaultBatchEngine.class, true);
    customizationService.registerCustomServiceClass(BATCH_MANAGER, DefaultBatchManager.class, true);
  }
}
