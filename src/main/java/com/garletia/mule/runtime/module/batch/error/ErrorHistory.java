package com.garletia.mule.runtime.module.batch.error;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mule.runtime.api.message.ErrorType;

/**
 * Holds an history of the errors occurred.
 */
public class ErrorHistory implements Serializable {

  private static final long serialVersionUID = -5229177381098104913L;

  private final Map<ErrorType, Set<String>> history = Collections.synchronizedMap(new HashMap<>());


  /**
   * Adds new information to the history.
   *
   * @param error the occurred {@link BatchError}
   * @return {@code true} if the error's stack trace had not been registered yet for its error type
   */
  public boolean add(BatchError error) {
    // Both the map and each set are synchronized, and computeIfAbsent on a synchronized map runs
    // under its lock, so concurrent adds for one error type share a single set. Duplicates are
    // judged on the string from getFullStackTraceWithoutMessages, not on the error object.
    return history.computeIfAbsent(error.getErrorType(), k -> Collections.synchronizedSet(new HashSet<>()))
        .add(BatchUtils.getFullStackTraceWithoutMessages(error.getStackTrace()));
  }

}
