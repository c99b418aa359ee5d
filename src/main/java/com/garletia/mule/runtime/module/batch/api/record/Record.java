package com.garletia.mule.runtime.module.batch.api.record;

import com.garletia.mule.runtime.module.batch.BatchProperties;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.record.RecordWithErrors;
import com.garletia.mule.runtime.module.batch.internal.engine.RecordCompletableFuture;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.annotation.NoExtend;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Represents a record in the Batch Module. It holds information such as payload, attributes, vars and information of if and how it
 * failed during the execution of the batch process.
 * <p/>
 * The existence or not of the failures has a direct relation with which phase the batch is executing in: records with no failures
 * are kept for the next batch phase while records with failures fill up the on complete phase.
 */
@NoExtend
public class Record implements Serializable, RecordWithErrors {

  private static final long serialVersionUID = 344076031373316391L;

  private TypedValue<Object> payload;
  private TypedValue<Object> attributes;
  /**
   * ConcurrentHashMap rejects null keys and values, which is why addVariable removes entries
   * instead of storing null.
   */
  private final Map<String, TypedValue<?>> variables = new ConcurrentHashMap<>();

  // exceptions are kept out of serialization
  private transient Map<String, Exception> stepExceptions = new HashMap<>();
  /**
   * Errors, unlike exceptions, are serialized with the record.
   */
  private final Map<String, BatchError> stepErrors = new HashMap<>();
  /**
   * Insertion order is processing order. getFirstError and getLastError only see errors whose step
   * is also in this set.
   */
  private final Set<String> processedSteps = new LinkedHashSet<>();

  private String currentStepId;
  /**
   * Transient, so a deserialized record has null here. Field initializers don't run on
   * deserialization.
   */
  private transient RecordCompletionTracker completionCallback = new RecordCompletableFuture();

  /**
   * Creates a new instance with empty values for payload and attributes.
   */
  public Record() {}

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    stepExceptions = new HashMap<>();
  }

  /**
   * Creates a new instance with a given payload and empty attributes.
   *
   * @param payload the payload of the record.
   */
  public Record(TypedValue<Object> payload) {
    // Attributes start as null.
    this(payload, null);
  }

  /**
   * Creates a new instance with a payload and attributes.
   *
   * @param payload the payload of the record.
   * @param attributes the attributes of the record.
   */
  public Record(TypedValue<Object> payload, TypedValue<Object> attributes) {
    this();
    this.payload = payload;
    this.attributes = attributes;
  }

  /**
   * Retrieves the current payload of the record.
   *
   * @return the payload.
   */
  public TypedValue<Object> getPayload() {
    return payload;
  }

  /**
   * Retrieves the current attributes of the record.
   *
   * @return the attributes.
   */
  public TypedValue<Object> getAttributes() {
    return attributes;
  }

  /**
   * Replaces the existing payload and attributes of the record.
   *
   * @param payload the new payload.
   */
  public void setPayload(TypedValue<Object> payload) {
    // Also clears the attributes, since null is passed for them.
    setPayload(payload,null);
  }

  /**
   * Replaces the existing payload and attributes of the record.
   *
   * @param payload the new payload.
   * @param attributes the new attributes
   */
  public void setPayload(TypedValue<Object> payload, TypedValue<Object> attributes) {
    this.payload = payload;
    this.attributes = attributes;
  }

  /**
   * Retrieves the information for a given variable.
   *
   * @param key the name of the variable to retrieve.
   * @return the value of the variable.
   */
  public <T> TypedValue<T> getVariable(String key) {
    // Unchecked cast: T is not verified, so a wrong type fails where the caller uses the value.
    return (TypedValue<T>) variables.get(key);
  }

  /**
   * Eliminates a variable.
   *
   * @param key the name of the variable to eliminate
   * @return if an object was replaced, it returns it, if not it will return {@code null}
   */
  public Object removeVariable(final String key) {
    return variables.remove(key);
  }

  /**
   * Retrieves all variables of the record.
   *
   * @return the map that contains all the variables of this record.
   */
  public Map<String, TypedValue<?>> getAllVariables() {
    // Read-only view, not a copy, so later changes to the record show through it.
    return Collections.unmodifiableMap(variables);
  }

  /**
   * Replaces the payload, attributes and variables of this record with the ones in the {@link CoreEvent}.
   *
   * @param event the value to set the record's payload, attributes and variables with.
   */
  public void updateWith(CoreEvent event) {
    Message message = event.getMessage();
    setPayload(message.getPayload(), message.getAttributes());
    // Batch internal variables carried by the event are dropped by replaceVariables.
    replaceVariables(event.getVariables());
  }

  /**
   * {@link #replaceVariables(Map) Replaces} the variables of this record with the result of applying {@link #getVars()} to
   * {@link #getAllVariables()}. If {@link #getVars()} contains variables with {@code null} values, then those entries aren't
   * added (That's fine for EL). Also, for those variables which value has changed, a new {@link TypedValue} is created.
   *
   * @param adapter the {@link RecordELAdapter} that contains the {@link RecordELAdapter#getVars()} to apply on this record's
   *        variables.
   */
  public void updateWith(RecordELAdapter adapter) {
    Map<String, TypedValue<?>> updatedVars = new HashMap<>();
    adapter.getVars().forEach((k, v) -> {
      TypedValue<?> current = variables.get(k);
      // Identity comparison. An unchanged value object keeps its existing TypedValue and data
      // type, and any other value is rewrapped.
      if (current == null || current.getValue() != v) {
        // A null value yields null here and is then left out, which removes the variable.
        current = v != null ? TypedValue.of(v) : null;
      }

      if (current != null) {
        updatedVars.put(k, current);
      }
    });
    replaceVariables(updatedVars);
  }

  /**
   * Replaces the variables of this record with the given ones, leaving out the batch internal variables.
   *
   * @param newVariables the variables to set on this record
   */
  public void replaceVariables(Map<String, TypedValue<?>> newVariables) {
    // Cleared first, so variables absent from newVariables are removed rather than kept.
    variables.clear();
    newVariables.forEach((k, v) -> {
      if (!BatchProperties.ALL_INTERNAL_VARS.contains(k)) {
        variables.put(k, v);
      }
    });
  }

  /**
   * @deprecated since 4.11 in favor of {@link #markAsFailedInStep(BatchStep, BatchError)}
   */
  @Deprecated(since = "4.11", forRemoval = true)
  public Record markAsFailedInStep(BatchStep step, Exception e) {
    // Same keying as the BatchError overload. These exceptions are transient and lost on
    // serialization.
    stepExceptions.put(step != null ? step.getName() : currentStepId, e);
    return this;
  }

  /**
   * Informs this record that it failed during the execution of the {@code step} due to the given {@code error}
   *
   * @param step  the step that failed, or null if the record was failed during the input phase in the process
   * @param error the cause of the failure
   * @return the same record instance
   */
  public Record markAsFailedInStep(BatchStep step, BatchError error) {
    // A null step means the input phase, so the current step id, possibly null, becomes the key. A
    // repeated failure for one step replaces the earlier error.
    stepErrors.put(step != null ? step.getName() : currentStepId, error);
    return this;
  }

  /**
   * Informs this record that it was processed by the given {@code step} and no exception happened during execution
   *
   * @param step the step that processed the record
   * @return the same record instance
   */
  public Record markAsProcessedByStep(BatchStep step) {
    // Re-adding a step already in the set keeps its original position. The step must be non-null.
    processedSteps.add(step.getName());
    return this;
  }

  /**
   * @return the number of steps for which this record failed.
   */
  public int getFailedStepsCount() {
    // Counts keys, so repeated failures for one step count once.
    return stepErrors.size();
  }

  /**
   * @deprecated since 4.11 in favor of {@link #getErrorForStep(String)}
   */
  @Deprecated(since = "4.11", forRemoval = true)
  public Exception getExceptionForStep(String stepName) {
    return stepExceptions.get(stepName);
  }

  /**
   * Provides the {@link BatchError} associated to the given {@code stepName} if it failed for such step.
   *
   * @param stepName the name of a batch step where the record was processed
   * @return the error which occurred during that step's execution
   */
  public BatchError getErrorForStep(String stepName) {
    return stepErrors.get(stepName);
  }

  /**
   * @deprecated since 4.11 in favor of {@link #getStepErrors()}
   */
  @Deprecated(since = "4.11", forRemoval = true)
  public Map<String, Exception> getStepExceptions() {
    // Copied before wrapping, so the result is a snapshot unaffected by later failures.
    return Collections.unmodifiableMap(new HashMap<>(stepExceptions));
  }

  /**
   * Provides the {@link BatchError}s associated to all the steps of the batch for which this record failed
   */
  public Map<String, BatchError> getStepErrors() {
    return Collections.unmodifiableMap(new HashMap<>(stepErrors));
  }

  /**
   * Returns the first exception that happened during this record execution.
   *
   * @return the first exception that happened while proccessing the record
   * @deprecated since 4.11 in favor of {@link #getFirstError()}
   */
  @Deprecated(since = "4.11", forRemoval = true)
  public Exception getFirstException() {
    return processedSteps.stream()
        .map(this::getExceptionForStep)
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
  }

  /**
   * Returns the first error that happened during this record execution.
   *
   * @return the first error that happened while processing the record
   */
  public BatchError getFirstError() {
    // Walks steps in processing order. Errors keyed by steps never marked processed, such as the
    // input phase, are skipped.
    return processedSteps.stream()
        .map(this::getErrorForStep)
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
  }

  /**
   * Returns the last exception that happened during this record execution.
   *
   * @return the last exception that happened while proccessing the record
   * @deprecated since 4.11 in favor of {@link #getLastError()}
   */
  @Deprecated(since = "4.11", forRemoval = true)
  public Exception getLastException() {
    return processedSteps.stream()
        .map(this::getExceptionForStep)
        .filter(Objects::nonNull)
        .reduce((first, second) -> second)
        .orElse(null);
  }

  /**
   * Returns the last error that happened during this record execution.
   *
   * @return the last error that happened while processing the record
   */
  public BatchError getLastError() {
    return processedSteps.stream()
        .map(this::getErrorForStep)
        .filter(Objects::nonNull)
        .reduce((first, second) -> second)
        .orElse(null);
  }

  /**
   * A null value, or one wrapping null, removes the variable. Either way the previous value is
   * returned.
   */
  public TypedValue<?> addVariable(String key, TypedValue<?> value) {
    if (value == null || value.getValue() == null) {
      return variables.remove(key);
    } else {
      return variables.put(key, value);
    }
  }

  @Override
  public boolean hasErrors() {
    return !stepErrors.isEmpty();
  }

  /**
   * Indicates if the record failed for the given {@code step}
   *
   * @param step the step to check
   * @return {@code true} if the record failed for that step. {@code false} otherwise
   */
  public boolean isFailedFor(BatchStep step) {
    // Requires a non-null step. Failures keyed by the current step id match only if that id equals
    // the step name.
    return stepErrors.get(step.getName()) != null;
  }

  public String getCurrentStepId() {
    return currentStepId;
  }

  public void setCurrentStepId(String currentStepId) {
    // Used as the failure key when markAsFailedInStep gets a null step.
    this.currentStepId = currentStepId;
  }

  public RecordCompletionTracker getCompletionCallback() {
    return completionCallback;
  }

  public void setCompletionCallback(final RecordCompletionTracker completionCallback) {
    // After deserialization this is the only way to give the record a tracker again.
    this.completionCallback = completionCallback;
  }

}
