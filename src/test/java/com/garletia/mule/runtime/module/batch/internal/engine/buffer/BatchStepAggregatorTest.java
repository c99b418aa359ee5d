/*
 * Runs small batch jobs and checks what a step's aggregator receives and what it leaves in the job
 * result. Each test installs a fixed-size or streaming aggregator on the shared "agg" step, then
 * calls run, which wraps the steps in a job and blocks until the completion callback delivers the
 * result. Aggregator and step lambdas append to a thread-safe list, and the assertions read that
 * list once the job result is in hand.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import static com.garletia.mule.runtime.module.batch.BatchProperties.AGGREGATOR_RECORD;
import static com.garletia.mule.runtime.module.batch.BatchProperties.AGGREGATOR_RECORDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.internal.BatchRecordProcessors;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJob;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.event.EventContextFactory;
import org.mule.runtime.core.internal.context.DefaultMuleContext;

class BatchStepAggregatorTest {

  /**
   * Started before and stopped after each test, and used to initialise every job that run builds.
   */
  private final DefaultMuleContext muleContext = new DefaultMuleContext();
  /**
   * The step's own processor passes events through unchanged, so only the aggregator set in each
   * test affects its records.
   */
  private final DefaultBatchStep agg = new DefaultBatchStep("agg", event -> event);
  /**
   * A copy-on-write list, because the processors may append from threads other than the test
   * thread, which reads the list only after the result future completes.
   */
  private final List<Object> seen = new CopyOnWriteArrayList<>();

  @BeforeEach
  void start() throws Exception {
    muleContext.start();
  }

  @AfterEach
  void stop() throws Exception {
    muleContext.stop();
  }

  @Test
  void fixedSizeAggregatorRunsOnEachFullBlockAndOnTheLastPartialOne() throws Exception {
    // With size 2 and five records, the aggregator sees payload lists [1, 2], [3, 4], then the
    // leftover [5].
    agg.setAggregator(new FixedSizeBatchStepAggregator(agg, event -> {
      seen.add(payload(event));
      return event;
    }, 2, false));

    BatchJobResult result = run(List.of(1, 2, 3, 4, 5), agg, new DefaultBatchStep("next", event -> event));

    assertEquals(List.of(List.of(1, 2), List.of(3, 4), List.of(5)), seen);
    assertEquals(5L, result.getResultForStep("agg").getSuccessfulRecords());
    assertEquals(5L, result.getSuccessfulRecords());
  }

  @Test
  void streamingAggregatorRunsOnceOverAllRecordsInOrder() throws Exception {
    // The payload is an iterator over the records, and the AGGREGATOR_RECORD variable supplies the
    // record the iterator is currently on, so each variable lands on the matching record.
    agg.setAggregator(new StreamingBatchStepAggregator(agg, event -> {
      Supplier<Record> current = (Supplier<Record>) event.getVariables().get(AGGREGATOR_RECORD).getValue();
      for (Iterator<?> records = payload(event); records.hasNext();) {
        Object item = records.next();
        current.get().addVariable("read", TypedValue.of("read " + item));
      }
      seen.add("run");
      return event;
    }, false));
    DefaultBatchStep next = new DefaultBatchStep("next", event -> {
      seen.add(event.getVariables().get("read").getValue());
      return event;
    });

    BatchJobResult result = run(List.of("a", "b", "c"), agg, next);

    // "run" comes first, so the next step receives no record until the aggregator has gone through
    // all three, and each record keeps the variable set while it was current.
    assertEquals(List.of("run", "read a", "read b", "read c"), seen);
    assertEquals(3L, result.getResultForStep("agg").getSuccessfulRecords());
    assertEquals(3L, result.getSuccessfulRecords());
  }

  @Test
  void bulkResultFailsTheMatchingRecordsAndASizeMismatchFailsTheRun() throws Exception {
    // Collects the record list handed to each aggregator call, in call order.
    List<List<Record>> runs = new CopyOnWriteArrayList<>();
    agg.setAggregator(new FixedSizeBatchStepAggregator(agg, event -> {
      List<Record> records = (List<Record>) event.getVariables().get(AGGREGATOR_RECORDS).getValue();
      runs.add(records);
      List<String> items = payload(event);
      BulkOperationResult.BulkOperationResultBuilder<Object> bulk = BulkOperationResult.builder();
      // a full block gets an item per record, the last one an item too few
      for (String item : items.subList(0, items.size() == 3 ? 3 : 1)) {
        // Every item but "b" succeeds, and the exception message is the item, so b's error
        // description is "b".
        bulk.addItem(BulkItem.builder().setSuccessful(!"b".equals(item)).setException(new IllegalStateException(item)));
      }
      return CoreEvent.builder(event).message(Message.of(bulk.build())).build();
    }, 3, false));

    // With size 3 the blocks are a, b, c (three items, b fails) and d, e (one item), so the
    // mismatch fails both d and e: 2 successful, 3 failed.
    BatchJobResult result = run(List.of("a", "b", "c", "d", "e"), agg);

    assertEquals(List.of(false, true, false, true, true),
                 runs.stream().flatMap(List::stream).map(record -> record.isFailedFor(agg)).toList());
    assertEquals("b", runs.get(0).get(1).getErrorForStep("agg").getDescription());
    assertTrue(runs.get(1).get(0).getErrorForStep("agg").getDescription().contains("Sizes should match"));
    BatchStepResult step = result.getResultForStep("agg");
    assertEquals(List.of(5L, 2L, 3L), List.of(step.getReceivedRecords(), step.getSuccessfulRecords(), step.getFailedRecords()));
    assertEquals(3L, result.getFailedRecords());
  }

  /**
   * Builds a job over the given steps with block size 2, initialises it, feeds the items as one
   * message, and waits at most five seconds for the result.
   */
  private BatchJobResult run(List<?> items, DefaultBatchStep... steps) throws Exception {
    BatchRecordProcessors processors = new BatchRecordProcessors();
    processors.setSteps(List.of(steps));
    DefaultBatchJob job = new DefaultBatchJob("job", processors, -1);
    job.setBlockSize(2);
    CompletableFuture<BatchJobResult> result = new CompletableFuture<>();
    // The completion event's payload is the BatchJobResult, which the future passes back to the
    // waiting test thread.
    job.setOnComplete(event -> {
      result.complete(payload(event));
      return event;
    });
    initialiseIfNeeded(job, true, muleContext);
    job.process(CoreEvent.builder(EventContextFactory.create(muleContext.getUniqueIdString(), muleContext.getId(),
                                                             new ComponentLocation("test"), null, Optional.empty()))
        .message(Message.of(items)).build());
    return result.get(5, SECONDS);
  }

  /**
   * The cast to T is unchecked, so a wrong expected type only fails where the caller assigns or
   * uses the value.
   */
  private static <T> T payload(CoreEvent event) {
    return event.getMessage().<T>getPayload().getValue();
  }
}
