package com.garletia.mule.runtime.module.batch.internal;

import static com.garletia.mule.runtime.module.batch.internal.BatchErrorTypes.BATCH_ERROR_TYPE;
import static com.garletia.mule.runtime.module.batch.util.BatchUtils.extractError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.garletia.mule.runtime.module.batch.BatchEvent;
import com.garletia.mule.runtime.module.batch.BatchEventWithSecurity;
import com.garletia.mule.runtime.module.batch.BatchEventWithSpan;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepExceptionSummary;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.internal.engine.RecordCompletableFuture;
import com.garletia.mule.runtime.module.batch.internal.kryo.BatchEventSerializer;
import com.garletia.mule.runtime.module.batch.internal.kryo.LegacyBatchEvent;
import com.garletia.mule.runtime.module.serialization.kryo.internal.KryoObjectSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.DefaultMuleAuthentication;
import org.mule.runtime.core.api.security.DefaultMuleCredentials;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.internal.security.DefaultSecurityContext;

class KryoBatchSerializationTest {

  private static final BatchError ERROR = extractError(new IllegalStateException("input failed"));
  private static KryoObjectSerializer serializer;

  @BeforeAll
  static void joinSerializer() throws Exception {
    serializer = new KryoObjectSerializer();
    initialiseIfNeeded(serializer, true, new DefaultMuleContext());
  }

  static <T> T roundTrip(Object object) {
    return serializer.deserialize(serializer.serialize(object));
  }

  static Map<String, TypedValue<?>> variables() {
    return new HashMap<>(Map.of("var", TypedValue.of("x")));
  }

  static Stream<BatchEvent> batchEvents() {
    Optional<Map<String, String>> logging = Optional.of(new HashMap<>(Map.of("log", "on")));
    DefaultSecurityContext security =
        new DefaultSecurityContext(new DefaultMuleAuthentication(new DefaultMuleCredentials("user", "pw".toCharArray())));
    BatchEventWithSpan withSpan = new BatchEventWithSpan("corr", variables(), null, logging, security);
    withSpan.setSerializedBatchJobInstanceSpan(Map.of("trace", "t1"));
    return Stream.of(new BatchEvent("corr", variables(), null, logging),
                     new BatchEventWithSecurity("corr", variables(), null, logging, security), withSpan);
  }

  @ParameterizedTest
  @MethodSource("batchEvents")
  void batchEventReadsBackWithSpan(BatchEvent event) {
    BatchEventWithSpan read = roundTrip(event);
    assertEquals("corr", read.getCorrelationId());
    assertEquals("x", read.getVariables().get("var").getValue());
    assertEquals(Optional.of(Map.of("log", "on")), read.getLoggingVariables());
    assertEquals(event instanceof BatchEventWithSecurity ? Optional.of("user") : Optional.empty(),
                 read.getSecurityContext().map(context -> context.getAuthentication().getPrincipal()));
    assertEquals(event instanceof BatchEventWithSpan ? Map.of("trace", "t1") : Map.of(),
                 read.getSerializedBatchJobInstanceSpan());
  }

  @Test
  void legacyLayoutIsReadWhileTheSwitchIsSet() {
    // Older data: the class id that BatchEvent has here (one byte), then the three fields of the older layout.
    Output output = new Output(256, -1);
    output.writeByte(serializer.serialize(new BatchEvent("other", new HashMap<>(), null))[0]);
    new Kryo().writeObject(output, new LegacyBatchEvent("corr", variables(), null));

    BatchEventSerializer.setLegacyBatchEventSerializer();
    BatchEventWithSpan read;
    try {
      read = serializer.deserialize(output.toBytes());
    } finally {
      BatchEventSerializer.unsetLegacyBatchEventSerializer();
    }
    assertEquals("corr", read.getCorrelationId());
    assertEquals("x", read.getVariables().get("var").getValue());
    assertEquals(Optional.empty(), read.getLoggingVariables());
    assertEquals(Optional.empty(), read.getSecurityContext());
  }

  static DefaultBatchJobResult jobResult() {
    DefaultBatchJobResult result = new DefaultBatchJobResult("job", 10, 7, 3, 10, 9, 100, 250, null, ERROR, null, null);
    DefaultBatchStepResult step = (DefaultBatchStepResult) result.getResultForStep("step");
    step.incrementReceivedRecords(10);
    step.incrementSuccessfulRecords(7);
    step.incrementFailedRecords(ERROR, 3);
    return result;
  }

  /**
   * The deprecated result only held exceptions, so it comes back as the privileged one without errors.
   */
  static Stream<Arguments> jobResults() {
    return Stream.of(Arguments.of(jobResult(), DefaultBatchJobResult.class, true),
                     Arguments.of(new com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobResult(jobResult()),
                                  com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobResult.class, true),
                     Arguments.of(new ImmutableBatchJobResult(jobResult()),
                                  com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobResult.class, false));
  }

  @ParameterizedTest
  @MethodSource("jobResults")
  void jobResultKeepsItsCountsStepsAndErrors(BatchJobResult result, Class<?> readType, boolean keepsErrors) {
    BatchJobResult read = roundTrip(result);
    assertInstanceOf(readType, read);
    assertEquals(result.getBatchJobInstanceId(), read.getBatchJobInstanceId());
    assertEquals(List.of(10L, 7L, 3L, 10L, 9L, 250L), List.of(read.getTotalRecords(), read.getSuccessfulRecords(),
                                                             read.getFailedRecords(), read.getLoadedRecords(),
                                                             read.getProcessedRecords(), read.getElapsedTimeInMillis()));
    assertTrue(read.isFailedOnInputPhase());
    assertEquals(keepsErrors ? ERROR.getDescription() : null,
                 Optional.ofNullable(read.getInputPhaseError()).map(BatchError::getDescription).orElse(null));
    BatchStepResult step = read.getResultForStep("step");
    assertEquals(List.of(10L, 7L, 3L), List.of(step.getReceivedRecords(), step.getSuccessfulRecords(), step.getFailedRecords()));
    assertEquals(keepsErrors ? 1 : 0, step.getErrorSummary().getErrorsCount().size());
  }

  @Test
  void oldExceptionSummaryReadsBackAsErrorSummary() {
    DefaultBatchStepExceptionSummary exceptions = new DefaultBatchStepExceptionSummary();
    exceptions.account(new IllegalStateException());
    exceptions.account(new IllegalStateException());
    exceptions.account(new IOException());
    BatchStepResult old = new ImmutableBatchStepResult(new DefaultBatchStepResult(5, 2, 3, new DefaultBatchStepErrorSummary()) {

      @Override
      public BatchStepExceptionSummary getExceptionSummary() {
        return exceptions;
      }
    });

    BatchStepResult read = roundTrip(old);
    assertInstanceOf(com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchStepResult.class, read);
    assertEquals(List.of(5L, 2L, 3L), List.of(read.getReceivedRecords(), read.getSuccessfulRecords(), read.getFailedRecords()));
    assertEquals(Map.of(BATCH_ERROR_TYPE, 3L), read.getErrorSummary().getErrorsCount());
  }

  @Test
  void recordKeepsItsStateAndGetsAFreshTracker() {
    BatchStep step = () -> "step";
    Record record = new Record(TypedValue.of("payload"), TypedValue.of("attributes"));
    record.addVariable("var", TypedValue.of("x"));
    record.markAsProcessedByStep(step).markAsFailedInStep(step, ERROR).setCurrentStepId("next");

    Record read = roundTrip(record);
    assertEquals("payload", read.getPayload().getValue());
    assertEquals("attributes", read.getAttributes().getValue());
    assertEquals("x", read.getVariable("var").getValue());
    assertEquals(ERROR.getDescription(), read.getFirstError().getDescription());
    assertEquals("next", read.getCurrentStepId());
    assertInstanceOf(RecordCompletableFuture.class, read.getCompletionCallback());
    assertNotSame(record.getCompletionCallback(), read.getCompletionCallback());
  }
}
