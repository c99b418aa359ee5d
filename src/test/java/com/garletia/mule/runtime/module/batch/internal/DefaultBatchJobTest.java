/*
 * Runs batch jobs end to end in a fresh Mule context per test, through the batch manager and
 * engine the context registers. Jobs are built by job and started by run, which returns the
 * instance id from an event variable. Each instance is awaited through a future keyed by its id,
 * which a context-wide listener completes when the job finishes. Gate is registered both as a step
 * processor and as a job listener. It holds a record inside its step until the instance reaches a
 * chosen status, so tests can stop, cancel or resume an instance mid-run from another thread.
 */
package com.garletia.mule.runtime.module.batch.internal;

import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_ENGINE;
import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_JOB_INSTANCE_ID_VARIABLE;
import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_MANAGER;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.CANCELLED;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.FAILED_INPUT;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.FAILED_PROCESS_RECORDS;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.LOADING;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.STOPPED;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.SUCCESSFUL;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;

import com.garletia.mule.runtime.module.batch.BatchProcessingListenersOwner;
import com.garletia.mule.runtime.module.batch.api.BatchManager;
import com.garletia.mule.runtime.module.batch.api.extension.provider.BatchExtensionModelProvider;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotification;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotificationListener;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.FixedSizeBatchStepAggregator;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.LoadingQueueBuffer;
import com.garletia.mule.runtime.module.batch.internal.exception.ExceptionSerializationWrapper;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.event.EventContextFactory;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.extension.api.provider.RuntimeExtensionModelProvider;

class DefaultBatchJobTest {

  /**
   * Keyed by instance id; computeIfAbsent in finished lets either the test or the listener create
   * the future first.
   */
  private final Map<String, CompletableFuture<Void>> finished = new ConcurrentHashMap<>();
  private DefaultMuleContext muleContext;
  private BatchManager manager;
  private BatchProcessingListenersOwner listenersOwner;

  @BeforeEach
  void startContext() throws MuleException {
    muleContext = new DefaultMuleContext();
    muleContext.start();
    manager = muleContext.lookupObject(BATCH_MANAGER);
    // The object under BATCH_ENGINE serves both as listener owner and, in a later test, as
    // BatchEngine.
    listenersOwner = muleContext.lookupObject(BATCH_ENGINE);
    listenersOwner.addBatchProcessingListener(new BaseBatchProcessingListener() {

      @Override
      public void onJobFinished(BatchJobInstanceAdapter jobInstance) {
        // Completes the future whenever any instance finishes, so runToEnd can wait without
        // polling.
        finished(jobInstance.getId()).complete(null);
      }
    });
  }

  @AfterEach
  void stopContext() throws MuleException {
    muleContext.stop();
  }

  @Test
  void jobRunsEachRecordThroughItsStepsAndCountsFailures() throws Exception {
    CompletableFuture<Object> onCompletePayload = new CompletableFuture<>();
    AtomicInteger loadProgress = new AtomicInteger();
    // Counts every BatchNotification dispatched during the run; the run must produce exactly two.
    muleContext.lookupObject(NotificationDispatcher.class)
        .registerListener((BatchNotificationListener) n -> loadProgress.incrementAndGet(), BatchNotification.class);
    // A limit of -1 failed records lets the instance succeed despite a failure; the block size is
    // 2.
    DefaultBatchJob job = job("numbers", -1, 2,
                              step("parse", event -> reply(event, Integer.parseInt(payload(event)))),
                              step("square", event -> reply(event, (Integer) payload(event) * (Integer) payload(event))));
    job.setOnComplete(event -> {
      onCompletePayload.complete(payload(event));
      return event;
    });

    // "x" fails Integer.parseInt in the first step.
    BatchJobInstance instance = runToEnd(job, List.of("1", "2", "x", "4"));

    assertEquals(SUCCESSFUL, instance.getStatus());
    assertEquals(List.of("numbers"), manager.getBatchJobs().stream().map(j -> j.getName()).toList());
    BatchJobResult result = instance.getResult();
    // Worked totals: 4 read, 4 loaded, 4 processed, 3 successful ("1", "2", "4") and 1 failed
    // ("x").
    assertEquals(List.of(4L, 4L, 4L, 3L, 1L), List.of(result.getTotalRecords(), result.getLoadedRecords(),
                                                       result.getProcessedRecords(), result.getSuccessfulRecords(),
                                                       result.getFailedRecords()));
    // "x" fails in both steps but is one failed record of the job
    for (String step : List.of("parse", "square")) {
      BatchStepResult stepResult = result.getResultForStep(step);
      assertEquals(List.of(4L, 3L, 1L), List.of(stepResult.getReceivedRecords(), stepResult.getSuccessfulRecords(),
                                                 stepResult.getFailedRecords()));
    }
    // onComplete receives the job result as its payload.
    assertEquals(4L, ((BatchJobResult) onCompletePayload.get(5, SECONDS)).getProcessedRecords());
    assertEquals(2, loadProgress.get());
  }

  @Test
  void instanceFailsOnceMoreRecordsFailThanTheJobTolerates() throws Exception {
    // A limit of 0 with block size 1: "1" succeeds and "x" is the first failure, which already
    // exceeds the limit. Processing stops after 2 of the 4 loaded records.
    DefaultBatchJob job = job("tolerant", 0, 1, step("parse", event -> reply(event, Integer.parseInt(payload(event)))));

    // An array payload is accepted as a collection of four records.
    BatchJobInstance instance = runToEnd(job, new String[] {"1", "x", "3", "4"});

    assertEquals(FAILED_PROCESS_RECORDS, instance.getStatus());
    assertEquals(4L, instance.getResult().getLoadedRecords());
    assertEquals(2L, instance.getResult().getProcessedRecords());
    assertEquals(1L, instance.getResult().getFailedRecords());
  }

  @Test
  void payloadThatIsNoCollectionFailsTheInputPhase() throws Exception {
    DefaultBatchJob job = job("input", -1, 2, step("echo", event -> event));

    // A single String is not a collection, so loading fails before any record is stored.
    BatchJobInstance instance = runToEnd(job, "one item");

    assertEquals(FAILED_INPUT, instance.getStatus());
    assertTrue(instance.getResult().isFailedOnInputPhase());
    // The input-phase error carries the batch error type.
    assertSame(BatchErrorTypes.BATCH_ERROR_TYPE, instance.getResult().getInputPhaseError().getErrorType());
    assertEquals(0L, instance.getResult().getLoadedRecords());
  }

  @Test
  void stoppedInstanceKeepsItsRecordsUntilResumed() throws Exception {
    Gate gate = new Gate(STOPPED);
    DefaultBatchStep step = step("gate", gate);
    // the aggregator holds the first record while the instance is stopped
    step.setAggregator(new FixedSizeBatchStepAggregator(step, event -> event, 2, false));
    DefaultBatchJob job = job("resumable", -1, 1, step);
    // The gate listens to this job only, so it opens when this instance reaches STOPPED.
    listenersOwner.addBatchProcessingListener(job, gate);
    String id = run(job, List.of("a", "b", "c"));

    // The first record is now held inside the gate.
    gate.entered.await(5, SECONDS);
    // The stop call runs on another thread with a five-second bound. The gate opens when it sees
    // STOPPED, so the held record can finish.
    CompletableFuture.runAsync(() -> gate.call(() -> manager.stop("resumable", id))).get(5, SECONDS);

    BatchJobInstance stopped = manager.getJobInstance("resumable", id);
    assertEquals(STOPPED, stopped.getStatus());
    assertEquals(0L, stopped.getResult().getProcessedRecords());
    // No record counts as processed yet, and two records are still in the stepping queue named
    // "BSQ-resumable-" plus the instance id.
    assertEquals(2, steppingQueueSize(stopped));
    manager.resume("resumable", id);
    finished(id).get(5, SECONDS);
    BatchJobInstance resumed = manager.getJobInstance("resumable", id);
    assertEquals(SUCCESSFUL, resumed.getStatus());
    // After resume all three records succeed and the instance ends SUCCESSFUL.
    assertEquals(3L, resumed.getResult().getSuccessfulRecords());
  }

  @Test
  void cancelledInstanceDiscardsItsRecordsAndDeleteForgetsIt() throws Exception {
    Gate gate = new Gate(CANCELLED);
    DefaultBatchJob job = job("cancellable", -1, 1, step("gate", gate));
    listenersOwner.addBatchProcessingListener(job, gate);
    String id = run(job, List.of("a", "b", "c"));

    gate.entered.await(5, SECONDS);
    // Same pattern as stop, but the gate opens on CANCELLED.
    CompletableFuture.runAsync(() -> gate.call(() -> manager.cancel("cancellable", id))).get(5, SECONDS);

    BatchJobInstance cancelled = manager.getJobInstance("cancellable", id);
    // The instance had already finished by the time the cancel call returned, so no wait is
    // needed.
    assertTrue(finished(id).isDone());
    assertEquals(CANCELLED, cancelled.getStatus());
    // Only the held record counts as processed; the records still queued are discarded, leaving
    // the stepping queue empty.
    assertEquals(1L, cancelled.getResult().getProcessedRecords());
    assertEquals(0, steppingQueueSize(cancelled));
    // A cancelled instance stays listed until delete removes it. After that the lookup returns
    // null, the list is empty and resume is refused.
    assertEquals(List.of(id), ids(manager.getJobInstances("cancellable")));
    manager.delete("cancellable", id);
    assertNull(manager.getJobInstance("cancellable", id));
    assertEquals(List.of(), ids(manager.getJobInstances("cancellable")));
    assertThrows(IllegalArgumentException.class, () -> manager.resume("cancellable", id));
    // Registering a listener for a job the manager does not know is refused.
    assertThrows(IllegalArgumentException.class,
                 () -> listenersOwner.addBatchProcessingListener(new DefaultBatchJob("unknown", null, -1), gate));
  }

  @Test
  void cancelAllRunningInstancesCancelsEachExecutingOne() throws Exception {
    Gate gate = new Gate(CANCELLED);
    DefaultBatchJob job = job("all", -1, 1, step("gate", gate));
    listenersOwner.addBatchProcessingListener(job, gate);
    String id = run(job, List.of("a", "b"));

    gate.entered.await(5, SECONDS);
    // While the record is held, this instance is the only executing one.
    assertEquals(List.of(id), ids(manager.getExecutingInstances()));
    CompletableFuture.runAsync(() -> gate.call(manager::cancelAllRunningInstances)).get(5, SECONDS);

    finished(id).get(5, SECONDS);
    assertEquals(CANCELLED, manager.getJobInstance("all", id).getStatus());
    // Once cancelled and finished, the instance no longer counts as executing.
    assertEquals(List.of(), ids(manager.getExecutingInstances()));
  }

  @Test
  void jobListenersHearExecutableBeforeTheRecordsRun() throws Exception {
    List<String> heard = new CopyOnWriteArrayList<>();
    CountDownLatch jobFinished = new CountDownLatch(1);
    DefaultBatchJob job = job("ordered", -1, 1, step("echo", event -> event));
    listenersOwner.addBatchProcessingListener(job, new BaseBatchProcessingListener() {

      @Override
      public void onExecutableStateTransition(BatchJobInstanceAdapter jobInstance) {
        try {
          // time enough for work scheduled already to finish the instance
          jobFinished.await(300, MILLISECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        heard.add("executable");
      }

      @Override
      public void onJobFinished(BatchJobInstanceAdapter jobInstance) {
        heard.add("finished");
        jobFinished.countDown();
      }
    });

    run(job, List.of("a"));

    assertTrue(jobFinished.await(5, SECONDS));
    // "executable" comes first, so the records waited for the listener to return.
    assertEquals(List.of("executable", "finished"), heard);
  }

  @Test
  void cancelledLoadingInstanceStopsReadingAndDiscardsWhatItQueued() throws Exception {
    List<BatchJobInstanceStatus> statuses = new CopyOnWriteArrayList<>();
    DefaultBatchJob job = job("loading", -1, 1, step("echo", event -> event));
    listenersOwner.addBatchProcessingListener(job, new BaseBatchProcessingListener() {

      @Override
      public void onJobInstanceStateChange(BatchJobInstanceAdapter jobInstance) {
        statuses.add(jobInstance.getStatus());
      }
    });
    AtomicInteger read = new AtomicInteger();
    // An input of three items in which reading the second cancels every running instance mid-load.
    Iterator<String> input = new Iterator<>() {

      @Override
      public boolean hasNext() {
        return read.get() < 3;
      }

      @Override
      public String next() {
        // Gate.call turns the checked MuleException into an unchecked one so it can be thrown from
        // next.
        if (read.incrementAndGet() == 2) {
          Gate.call(manager::cancelAllRunningInstances);
        }
        return "item" + read.get();
      }
    };

    // run returns only after loading has ended, and by then the instance has already finished.
    String id = run(job, input);

    BatchJobInstance cancelled = manager.getJobInstance("loading", id);
    assertTrue(finished(id).isDone());
    // The instance went from LOADING straight to CANCELLED.
    assertEquals(List.of(LOADING, CANCELLED), statuses);
    // hasNext would allow a third read, so a count of 2 shows that loading stopped after the
    // cancel.
    assertEquals(2, read.get());
    assertEquals(0L, cancelled.getResult().getProcessedRecords());
    // No record was processed and nothing is left queued: what loading had stored is discarded.
    assertEquals(0, steppingQueueSize(cancelled));
  }

  @Test
  void hostFindsTheBatchExtensionModel() {
    // Every provider found on the class path through ServiceLoader builds a model; the batch
    // provider must be the only one.
    List<ExtensionModel> models = ServiceLoader.load(RuntimeExtensionModelProvider.class).stream()
        .map(provider -> provider.get().createExtensionModel()).toList();
    assertEquals(List.of(BatchExtensionModelProvider.getExtensionModel()), models);
  }

  @Test
  void blockThatRollsBackIsProcessedAgain() throws Exception {
    Map<Object, Integer> runs = new ConcurrentHashMap<>();
    DefaultBatchJob job = job("retried", -1, 2, step("interrupted", event -> {
      // an interruption while the block runs makes it roll back before its second record
      if (runs.merge(payload(event), 1, Integer::sum) == 1 && "a".equals(payload(event))) {
        Thread.currentThread().interrupt();
      }
      return event;
    }));

    BatchJobInstance instance = runToEnd(job, List.of("a", "b", "c"));

    // Worked example: the block [a, b] runs a, is interrupted and rolls back before b. The block
    // runs again, so a counts twice and b once, and c runs once.
    assertEquals(Map.of("a", 2, "b", 1, "c", 1), runs);
    // The retried block is not counted twice: the step received 3 records and all 3 succeeded.
    assertEquals(3L, instance.getResult().getResultForStep("interrupted").getReceivedRecords());
    assertEquals(3L, instance.getResult().getSuccessfulRecords());
  }

  @Test
  void loadingCountsEachRecordOnceWhateverItsTransactionContext() throws Exception {
    // The returned job is not kept; the instance below is built directly with the name contexts.
    job("contexts", -1, 4, step("echo", event -> event));
    BatchEngine engine = muleContext.lookupObject(BATCH_ENGINE);
    BatchJobInstanceAdapter instance = new DefaultBatchJobInstance("two-contexts", "contexts", event("items"));
    LoadingQueueBuffer buffer =
        new LoadingQueueBuffer(engine.getBatchQueueManager(), 4, muleContext.lookupObject(NotificationDispatcher.class));
    for (String context : List.of("first", "second")) {
      // Each pass opens a separate transaction context and adds two records through it.
      BatchTransactionContext ctx = engine.getTransactionContextFactory().createTransactionContext(instance);
      ctx.beginTransaction();
      buffer.add(instance, ctx, new Record(TypedValue.of(context + " a")));
      buffer.add(instance, ctx, new Record(TypedValue.of(context + " b")));
    }

    // Two contexts × two records = 4 loaded, each record counted once.
    assertEquals(4L, instance.getResult().getLoadedRecords());
    // Rolls back and closes the transaction contexts the loop left open.
    engine.getTransactionContextFactory().closeAndRollback();
  }

  @Test
  void exceptionWrapperLeavesTheCallersStreamOpen(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("result.ser");
    try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
      // The wrapper is written first and a string after it, on the same stream.
      out.writeObject(new ExceptionSerializationWrapper(new IllegalStateException("step failed")));
      out.writeObject("rest of the result");
    }

    try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
      // The wrapper reads back as an exception with the original message. The string after it is
      // still readable, so reading the wrapper left the stream open.
      assertEquals("step failed", ((Exception) in.readObject()).getMessage());
      assertEquals("rest of the result", in.readObject());
    }
  }

  private DefaultBatchJob job(String name, int maxFailedRecords, int blockSize, DefaultBatchStep... steps)
      throws MuleException {
    BatchRecordProcessors processors = new BatchRecordProcessors();
    processors.setSteps(List.of(steps));
    // The first test expects the manager to list a job once it has been initialised against the
    // context.
    DefaultBatchJob job = new DefaultBatchJob(name, processors, maxFailedRecords);
    job.setBlockSize(blockSize);
    initialiseIfNeeded(job, true, muleContext);
    return job;
  }

  private static DefaultBatchStep step(String name, Processor processor) {
    return new DefaultBatchStep(name, processor);
  }

  private String run(DefaultBatchJob job, Object payload) throws MuleException {
    // process returns the event with the new instance's id in a variable. Records may still be
    // running, so callers wait through finished.
    return (String) job.process(event(payload)).getVariables().get(BATCH_JOB_INSTANCE_ID_VARIABLE).getValue();
  }

  private CoreEvent event(Object payload) {
    // Each event gets a fresh unique id and a location named test.
    return CoreEvent.builder(EventContextFactory.create(muleContext.getUniqueIdString(), muleContext.getId(),
                                                        new ComponentLocation("test"), null, Optional.empty()))
        .message(Message.of(payload)).build();
  }

  private BatchJobInstance runToEnd(DefaultBatchJob job, Object payload) throws Exception {
    String id = run(job, payload);
    // Five seconds bound the wait for the listener to complete this instance's future.
    finished(id).get(5, SECONDS);
    return manager.getJobInstance(job.getName(), id);
  }

  private static List<String> ids(Iterator<BatchJobInstance> instances) {
    List<String> ids = new ArrayList<>();
    // Drains the iterator into a list so results can be compared with List.of.
    instances.forEachRemaining(instance -> ids.add(instance.getId()));
    return ids;
  }

  private CompletableFuture<Void> finished(String id) {
    return finished.computeIfAbsent(id, key -> new CompletableFuture<>());
  }

  private int steppingQueueSize(BatchJobInstance instance) {
    // Stepping queue names follow "BSQ-" + owner job name + "-" + instance id, for example
    // BSQ-cancellable-<id>.
    return muleContext.getQueueManager().getQueueSession()
        .getQueue("BSQ-" + instance.getOwnerJobName() + "-" + instance.getId()).size();
  }

  private static <T> T payload(CoreEvent event) {
    // An unchecked cast to whatever the caller expects; a wrong type fails where the caller uses
    // the value.
    return event.getMessage().<T>getPayload().getValue();
  }

  private static CoreEvent reply(CoreEvent event, Object payload) {
    return CoreEvent.builder(event).message(Message.of(payload)).build();
  }

  /**
   * Holds the first record in its processor until the instance reaches the given status.
   */
  private static final class Gate extends BaseBatchProcessingListener implements Processor {

    /**
     * The status on which the held record is released.
     */
    private final BatchJobInstanceStatus opensOn;
    /**
     * Counts down when a record first enters, telling the test that the gate is occupied.
     */
    private final CountDownLatch entered = new CountDownLatch(1);
    /**
     * Released by the matching state change; once it is open, later records pass straight through.
     */
    private final CountDownLatch open = new CountDownLatch(1);

    private Gate(BatchJobInstanceStatus opensOn) {
      this.opensOn = opensOn;
    }

    @Override
    public CoreEvent process(CoreEvent event) {
      entered.countDown();
      try {
        // The wait is bounded, so a gate that never opens only delays the record by five seconds.
        // An interrupt is restored rather than lost.
        open.await(5, SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return event;
    }

    @Override
    public void onJobInstanceStateChange(BatchJobInstanceAdapter jobInstance) {
      // Opens on the first change to opensOn; later matching changes do nothing because the latch
      // is already at zero.
      if (jobInstance.getStatus() == opensOn) {
        open.countDown();
      }
    }

    static void call(ManagerCall call) {
      try {
        // Wraps MuleException in IllegalStateException so manager calls fit lambdas and iterators
        // that cannot throw it.
        call.run();
      } catch (MuleException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  @FunctionalInterface
  private interface ManagerCall {

    /**
     * Like Runnable, but allowed to throw MuleException.
     */
    void run() throws MuleException;
  }
}
