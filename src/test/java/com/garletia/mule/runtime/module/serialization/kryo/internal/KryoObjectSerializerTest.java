/*
 * Round-trips batch-module, JDK and runtime values through a KryoObjectSerializer and checks what
 * reads back. Every test shares one serializer, initialised once in the @BeforeAll method, and
 * roundTrip serializes and then deserializes with it. The parameterized tests feed every variant
 * of a type through one assertion, so they confirm that older or deprecated shapes read back as
 * the current type. The legacy test writes bytes by hand and turns on a static switch that must be
 * turned off again. Collection tests check the runtime class, the ordering and the locking during
 * copy.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal;

import static com.garletia.mule.runtime.module.batch.internal.BatchErrorTypes.BATCH_ERROR_TYPE;
import static com.garletia.mule.runtime.module.batch.util.BatchUtils.extractError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.garletia.mule.runtime.module.batch.BatchEvent;
import com.garletia.mule.runtime.module.batch.BatchEventWithSecurity;
import com.garletia.mule.runtime.module.batch.BatchEventWithSpan;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepExceptionSummary;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJobInstance;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJobResult;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepErrorSummary;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepExceptionSummary;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepResult;
import com.garletia.mule.runtime.module.batch.internal.engine.RecordCompletableFuture;
import com.garletia.mule.runtime.module.batch.internal.kryo.BatchEventSerializer;
import com.garletia.mule.runtime.module.batch.internal.kryo.LegacyBatchEvent;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobInstance;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobResult;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.MuleSynchronizedCollectionsSerializer;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.api.functional.Either;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.DefaultMuleAuthentication;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.event.EventContextFactory;
import org.mule.runtime.core.api.security.DefaultMuleCredentials;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.internal.security.DefaultSecurityContext;

class KryoObjectSerializerTest {

  /**
   * Reference error built from an exception message, compared by description in several tests; an
   * exception of the same class and message elsewhere is expected to convert to the same
   * description.
   */
  private static final BatchError ERROR = extractError(new IllegalStateException("input failed"));
  /**
   * Static and initialised once, so its registrations and any static switch persist across all
   * tests in the class.
   */
  private static KryoObjectSerializer serializer;

  @BeforeAll
  static void joinSerializer() throws Exception {
    serializer = new KryoObjectSerializer();
    initialiseIfNeeded(serializer, true, new DefaultMuleContext());
  }

  /**
   * The result is cast to whatever the caller assigns it to, so a read-back of the wrong type
   * fails with ClassCastException at that assignment.
   */
  static <T> T roundTrip(Object object) {
    return serializer.deserialize(serializer.serialize(object));
  }

  /**
   * A fresh mutable map on each call, so no two events share one variables map.
   */
  static Map<String, TypedValue<?>> variables() {
    return new HashMap<>(Map.of("var", TypedValue.of("x")));
  }

  static Stream<BatchEvent> batchEvents() {
    Optional<Map<String, String>> logging = Optional.of(new HashMap<>(Map.of("log", "on")));
    DefaultSecurityContext security =
        new DefaultSecurityContext(new DefaultMuleAuthentication(new DefaultMuleCredentials("user", "pw".toCharArray())));
    // The three kinds feed the parameterized test: a plain event, one with security, and one that
    // carries both security and a span map.
    BatchEventWithSpan withSpan = new BatchEventWithSpan("corr", variables(), null, logging, security);
    withSpan.setSerializedBatchJobInstanceSpan(Map.of("trace", "t1"));
    return Stream.of(new BatchEvent("corr", variables(), null, logging),
                     new BatchEventWithSecurity("corr", variables(), null, logging, security), withSpan);
  }

  @ParameterizedTest
  @MethodSource("batchEvents")
  void batchEventReadsBackWithSpan(BatchEvent event) {
    // Every kind must read back as BatchEventWithSpan. The principal is expected only where the
    // source was a BatchEventWithSecurity, and the span map is empty unless the source had one.
    BatchEventWithSpan read = roundTrip(event);
    assertEquals(List.of("corr", "x", Optional.of(Map.of("log", "on")),
                         event instanceof BatchEventWithSecurity ? Optional.of("user") : Optional.empty(),
                         event instanceof BatchEventWithSpan ? Map.of("trace", "t1") : Map.of()),
                 List.of(read.getCorrelationId(), read.getVariables().get("var").getValue(), read.getLoggingVariables(),
                         read.getSecurityContext().map(context -> context.getAuthentication().getPrincipal()),
                         read.getSerializedBatchJobInstanceSpan()));
  }

  @Test
  void legacyLayoutIsReadWhileTheSwitchIsSet() {
    // Older data: the class id that BatchEvent has here (one byte), then the three fields of the older layout.
    Output output = new Output(256, -1);
    output.writeByte(serializer.serialize(new BatchEvent("other", new HashMap<>(), null))[0]);
    // A bare Kryo writes only the legacy fields, with no class id before them, which is why the id
    // byte was written by hand.
    new Kryo().writeObject(output, new LegacyBatchEvent("corr", variables(), null));

    // The switch is static, so it is cleared in finally; otherwise later tests would read
    // BatchEvent data in the legacy layout.
    BatchEventSerializer.setLegacyBatchEventSerializer();
    BatchEventWithSpan read;
    try {
      read = serializer.deserialize(output.toBytes());
    } finally {
      BatchEventSerializer.unsetLegacyBatchEventSerializer();
    }
    // The legacy layout has no logging or security fields, so both read back empty.
    assertEquals(List.of("corr", "x", Optional.empty(), Optional.empty()), List.of(read.getCorrelationId(),
        read.getVariables().get("var").getValue(), read.getLoggingVariables(), read.getSecurityContext()));
  }

  static DefaultBatchJobResult jobResult() {
    // The assertion below expects 10, 7, 3, 10 and 9 back as total, successful, failed, loaded and
    // processed records, 250 as elapsed time, and ERROR as the input-phase error.
    DefaultBatchJobResult result = new DefaultBatchJobResult("job", 10, 7, 3, 10, 9, 100, 250, null, ERROR, null, null);
    // The step result obtained here is filled in place, and the counts set on it read back later
    // from the step named "step".
    DefaultBatchStepResult step = (DefaultBatchStepResult) result.getResultForStep("step");
    step.incrementReceivedRecords(10);
    step.incrementSuccessfulRecords(7);
    // Three failures share one error, so the step's error summary holds a single entry.
    step.incrementFailedRecords(ERROR, 3);
    return result;
  }

  static Stream<BatchJobResult> jobResults() {
    // A mutable result, the privileged immutable one, and the internal immutable one, each built
    // from its own fresh result.
    return Stream.of(jobResult(), new ImmutableBatchJobResult(jobResult()),
                     new com.garletia.mule.runtime.module.batch.internal.ImmutableBatchJobResult(jobResult()));
  }

  @ParameterizedTest
  @MethodSource("jobResults")
  void jobResultKeepsItsCountsStepsAndErrors(BatchJobResult result) {
    BatchJobResult read = roundTrip(result);
    // The deprecated result holds no errors, and reads back as the privileged one.
    boolean deprecated = result.getInputPhaseError() == null;
    // Only the mutable result keeps its class; both immutable kinds read back as the privileged
    // ImmutableBatchJobResult.
    assertEquals(result instanceof DefaultBatchJobResult ? DefaultBatchJobResult.class : ImmutableBatchJobResult.class,
                 read.getClass());
    BatchStepResult step = read.getResultForStep("step");
    assertEquals(List.of("job", 10L, 7L, 3L, 10L, 9L, 250L, true, 10L, 7L, 3L, deprecated ? 0 : 1),
                 List.of(read.getBatchJobInstanceId(), read.getTotalRecords(), read.getSuccessfulRecords(),
                         read.getFailedRecords(), read.getLoadedRecords(), read.getProcessedRecords(),
                         read.getElapsedTimeInMillis(), read.isFailedOnInputPhase(), step.getReceivedRecords(),
                         step.getSuccessfulRecords(), step.getFailedRecords(), step.getErrorSummary().getErrorsCount().size()));
    // The description is joined to the child error list, and "[]" expects that list to be empty.
    assertEquals(deprecated ? Optional.empty() : Optional.of(ERROR.getDescription() + "[]"),
                 Optional.ofNullable(read.getInputPhaseError()).map(error -> error.getDescription() + error.getChildErrors()));
  }

  @Test
  void deprecatedJobInstanceReadsBackResolved() {
    DefaultBatchJobInstance instance = new DefaultBatchJobInstance("job", "owner",
        CoreEvent.builder(EventContextFactory.create("e", "s", null, null, Optional.empty())).build());
    instance.setRecordCount(4);

    // The internal immutable instance must read back as the privileged one, with a result whose
    // total equals the record count of 4.
    BatchJobInstance read = roundTrip(new com.garletia.mule.runtime.module.batch.internal.ImmutableBatchJobInstance(instance));
    assertInstanceOf(ImmutableBatchJobInstance.class, read);
    assertEquals(List.of("job", "owner", 4L, 4L), List.of(read.getId(), read.getOwnerJobName(), read.getRecordCount(),
                                                          read.getResult().getTotalRecords()));
  }

  @Test
  void oldExceptionSummaryAndPhaseExceptionReadBackAsErrors() {
    DefaultBatchStepExceptionSummary exceptions = new DefaultBatchStepExceptionSummary();
    exceptions.account(new IllegalStateException());
    exceptions.account(new IllegalArgumentException());
    // The error summary is empty, and the overridden getExceptionSummary supplies the older
    // exception-based summary holding two exceptions.
    DefaultBatchStepResult step = new DefaultBatchStepResult(5, 2, 3, new DefaultBatchStepErrorSummary()) {

      @Override
      public BatchStepExceptionSummary getExceptionSummary() {
        return exceptions;
      }
    };

    // No input-phase error is passed, only the overridden exception, so the read-back error must
    // come from converting that exception.
    BatchJobResult read = roundTrip(new com.garletia.mule.runtime.module.batch.internal.ImmutableBatchJobResult(
        new DefaultBatchJobResult("job", 5, 2, 3, 5, 5, 0, 0, new HashMap<>(Map.of("step", step)), null, null, null) {

          @Override
          public Exception getInputPhaseException() {
            return new IllegalStateException("input failed");
          }
        }));
    // Two exceptions of different classes collapse into one entry of BATCH_ERROR_TYPE with a count
    // of 2.
    assertEquals(Map.of(BATCH_ERROR_TYPE, 2L), read.getResultForStep("step").getErrorSummary().getErrorsCount());
    assertEquals(ERROR.getDescription(), read.getInputPhaseError().getDescription());
  }

  @Test
  void recordKeepsItsStateAndGetsAFreshTracker() {
    // A lambda is enough for a BatchStep here; its one method yields "step".
    BatchStep step = () -> "step";
    Record record = new Record(TypedValue.of("payload"), TypedValue.of("attributes"));
    record.addVariable("var", TypedValue.of("x"));
    // The record is marked processed and failed by the step, with ERROR, and moved on to "next"
    // before serializing.
    record.markAsProcessedByStep(step).markAsFailedInStep(step, ERROR).setCurrentStepId("next");

    Record read = roundTrip(record);
    assertEquals(List.of("payload", "attributes", "x", ERROR.getDescription(), "next"),
                 List.of(read.getPayload().getValue(), read.getAttributes().getValue(), read.getVariable("var").getValue(),
                         read.getFirstError().getDescription(), read.getCurrentStepId()));
    // Only the type of the completion callback is checked, since the read-back record gets its own
    // tracker.
    assertInstanceOf(RecordCompletableFuture.class, read.getCompletionCallback());
  }

  static Stream<Object> synchronizedCollections() {
    // A reverse comparator, so the sorted set prints as [b, a] and the read-back keeps that order
    // only if the comparator survives.
    TreeSet<String> descending = new TreeSet<>(Collections.reverseOrder());
    descending.addAll(List.of("a", "b"));
    // ArrayList and LinkedList give different synchronized list wrappers in the JDK, so both are
    // covered.
    return Stream.of(Collections.synchronizedCollection(new ArrayList<>(List.of("a", "b"))),
                     Collections.synchronizedList(new ArrayList<>(List.of("a", "b"))),
                     Collections.synchronizedList(new LinkedList<>(List.of("a", "b"))),
                     Collections.synchronizedSet(new HashSet<>(List.of("a", "b"))),
                     Collections.synchronizedSortedSet(descending),
                     Collections.synchronizedMap(new HashMap<>(Map.of("a", 1))),
                     Collections.synchronizedSortedMap(new TreeMap<>(Map.of("a", 1, "b", 2))));
  }

  @ParameterizedTest
  @MethodSource("synchronizedCollections")
  void synchronizedCollectionKeepsItsWrapperKind(Object collection) {
    Object read = roundTrip(collection);
    // The same runtime class proves the wrapper kind survived, and equal toString output proves
    // the contents and their order did.
    assertSame(collection.getClass(), read.getClass());
    assertEquals(collection.toString(), read.toString());
  }

  @Test
  void synchronizedCollectionIsCopiedUnderItsLock() {
    // A bare Kryo with only the synchronized-collection serializers registered, so the copy goes
    // through them alone.
    Kryo kryo = new Kryo();
    MuleSynchronizedCollectionsSerializer.registerSerializers(kryo);
    List<Boolean> locked = new ArrayList<>();
    // An array holder, because the anonymous set must refer to its wrapper, which does not exist
    // until after the set is built.
    Object[] wrapper = new Object[1];
    Set<String> set = Collections.synchronizedSet(new HashSet<>(List.of("a", "b")) {

      @Override
      public Iterator<String> iterator() {
        // A synchronized set created without an explicit lock uses the wrapper itself as its
        // monitor, so this records whether the copy iterates while holding that lock.
        locked.add(Thread.holdsLock(wrapper[0]));
        return super.iterator();
      }
    });
    wrapper[0] = set;

    assertEquals(set, kryo.copy(set));
    // Exactly one iteration of the inner set happened, and it happened under the wrapper's lock.
    assertEquals(List.of(true), locked);
  }

  @Test
  void xmlGregorianCalendarKeepsItsYear() throws Exception {
    XMLGregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar("2024-05-06T07:08:09.123+02:00");
    // A year of a billion or more, which XMLGregorianCalendar keeps as separate eon and year
    // parts, so both must survive; the XML text is compared because it shows the full year.
    calendar.setYear(new BigInteger("1000002024"));
    assertEquals(calendar.toXMLFormat(), ((XMLGregorianCalendar) roundTrip(calendar)).toXMLFormat());
    // A time-only value with no date fields set must also read back equal.
    XMLGregorianCalendar time = DatatypeFactory.newInstance().newXMLGregorianCalendar("13:20:00Z");
    assertEquals(time, roundTrip(time));
  }

  @Test
  void holdersKeepTheirValues() {
    Either<String, Integer> left = roundTrip(Either.left("l"));
    Either<String, Integer> right = roundTrip(Either.right(3));
    // Arrays.asList is used because the empty sides of the two Either values are null, which
    // List.of rejects.
    assertEquals(Arrays.asList("l", null, null, 3, Map.entry("k", 1), "v"),
                 Arrays.asList(left.getLeft(), left.getRight(), right.getLeft(), right.getRight(), roundTrip(Map.entry("k", 1)),
                               ((AtomicReference<?>) roundTrip(new AtomicReference<>("v"))).get()));
  }

  @Test
  void bulkResultKeepsItsItems() {
    // One item keeps the defaults and one fails with a message, a status code and an exception.
    BulkOperationResult<String> result = roundTrip(BulkOperationResult.<String>builder().setId("op").setSuccessful(false)
        .addItem(BulkItem.<String>builder().setRecordId("1").setPayload("p"))
        .addItem(BulkItem.<String>builder().setRecordId("2").setSuccessful(false).setMessage("m").setStatusCode("500")
            .setException(new IllegalStateException("bad")))
        .build());

    BulkItem<String> ok = result.getItems().get(0);
    BulkItem<String> failed = result.getItems().get(1);
    // The first item reads back as successful though it was never set, and the second item's
    // record id reads back through getId.
    assertEquals(List.of("op", false, "p", true, "2", false, "m", "500", "bad"),
                 List.of(result.getId(), result.isSuccessful(), ok.getPayload(), ok.isSuccessful(), failed.getId(),
                         failed.isSuccessful(), failed.getMessage(), failed.getStatusCode(), failed.getException().getMessage()));
  }

  @Test
  void securityContextKeepsItsAuthentication() {
    DefaultMuleAuthentication authentication =
        new DefaultMuleAuthentication(new DefaultMuleCredentials("user", "secret".toCharArray()));
    // The context wraps an authentication that carries a properties map, which must survive along
    // with the principal and the credentials.
    SecurityContext context = roundTrip(new DefaultSecurityContext(authentication.setProperties(Map.of("role", "admin"))));

    Authentication read = context.getAuthentication();
    assertEquals(List.of("user", "secret", Map.of("role", "admin")),
                 List.of(read.getPrincipal(), read.getCredentials(), read.getProperties()));
    // This instance carries no properties, and they read back as null rather than as an empty map.
    assertNull(((Authentication) roundTrip(authentication)).getProperties());
  }
}
