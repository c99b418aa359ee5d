package com.garletia.mule.runtime.module.batch.exception;

import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds an history of the exceptions occurred.
 */
public class ExceptionHistory implements Serializable {

  private static final long serialVersionUID = -5229177381098104913L;

  private final Map<Class<? extends Exception>, Set<String>> history = Collections.synchronizedMap(new HashMap<>());

  /**
   * Adds new information to the history.
   *
   * @param e the occurred {@link Exception}
   * @return {@code true} if the exception's stack trace had not been registered yet for its type
   */
  public boolean add(Exception e) {
    // Keyed by runtime class, so a subclass gets its own set apart from its parent. The
    // synchronized map runs computeIfAbsent under its lock, so two threads never create separate
    // sets for one class.
    return history.computeIfAbsent(e.getClass(), k -> Collections.synchronizedSet(new HashSet<>()))
        .add(BatchUtils.getFullStackTraceWithoutMessages(e));
  }

}
