package com.garletia.mule.runtime.module.batch.api.record;

import java.util.Map;
import java.util.stream.Collectors;

import org.mule.runtime.api.metadata.TypedValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A context for applying EL expressions to a given {@link Record}.
 * <p>
 * Changes to {@link #setVars} won't be reflected in the record until {@link Record#updateWith(RecordELAdapter)} is executed
 * with this instance.
 */
public final class RecordELAdapter {

  private static final Logger LOGGER = LoggerFactory.getLogger(RecordELAdapter.class);

  private final Record record;
  private Map<String, Object> vars;

  public RecordELAdapter(Record record) {
    this.record = record;
    // Vars are copied once, here. Later changes to the record's variables are not seen, and edits
    // reach the record only through Record.updateWith.
    vars = extractVariables(record);
  }

  private static Map<String, Object> extractVariables(Record record) {
    return record.getAllVariables().entrySet().stream()
        .filter(entry -> {
          // Null-valued variables are dropped and logged, since Collectors.toMap throws on null
          // values.
          boolean isNull = entry.getValue().getValue() == null;
          if (isNull) {
            LOGGER.warn("Filtering a null variable with name {}", entry.getKey());
          }
          return !isNull;
        })
        .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getValue()));
  }

  /**
   * Returns the {@link Record#getPayload() payload's value} for {@code this} adapter's {@link #record}.
   *
   * @return the value for the {@code payload} variable
   */
  public Object getPayload() {
    return getValue(record.getPayload());
  }

  /**
   * Sets the payload of the record, wrapping it in a {@link TypedValue} instance unless it already is a
   * {@link TypedValue}
   *
   * @param payload the new payload for this record
   */
  public void setPayload(Object payload) {
    record.setPayload(asTypedValue(payload));
  }

  /**
   * Returns the {@link Record#getAttributes() attributes's value} for {@code this} adapter's {@link #record}.
   *
   * @return the value for the {@code attributes} variable
   */
  public Object getAttributes() {
    return getValue(record.getAttributes());
  }

  /**
   * Sets the attributes of the record, wrapping them in a {@link TypedValue} instance unless they already are a
   * {@link TypedValue}
   *
   * @param attributes the new attributes for this record
   */
  public void setAttributes(Object attributes) {
    // Passes the current payload back, because the one-argument setPayload would clear the
    // attributes.
    record.setPayload(record.getPayload(), asTypedValue(attributes));
  }

  /**
   * Initially holds all non-null elements of {@link Record#getAllVariables() the record's map of variables}, with
   * {@link TypedValue#getValue() the value} of each {@link TypedValue}.
   *
   * @return the variables of this adapter
   */
  public Map<String, Object> getVars() {
    return vars;
  }

  /**
   * Defines the {@link #getVars()}.
   *
   * @param vars the new variables to set for this record
   */
  public void setVars(Map<String, Object> vars) {
    // Stores the reference without copying. The caller's map is what Record.updateWith later
    // applies.
    this.vars = vars;
  }

  private <T> T getValue(TypedValue<T> typedValue) {
    return typedValue != null ? typedValue.getValue() : null;
  }

  private <T> TypedValue<T> asTypedValue(Object value) {
    // An existing TypedValue is kept as is so its data type survives. Any other value, null
    // included, goes through TypedValue.of.
    return value instanceof TypedValue
        ? (TypedValue<T>) value
        : TypedValue.of((T) value);
  }

}
