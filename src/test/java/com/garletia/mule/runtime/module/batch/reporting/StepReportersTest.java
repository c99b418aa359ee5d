/*
 * Checks that a step's error reporter and exception reporter each print a stack trace to
 * System.err only once, when two exceptions with the same trace and type arrive with different
 * messages.
 */
package com.garletia.mule.runtime.module.batch.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class StepReportersTest {

  @Test
  void repeatedTraceIsLoggedOnceForItsType() {
    StepErrorReporter errors = new StepErrorReporter("agg");
    StepExceptionReporter exceptions = new StepExceptionReporter("agg");
    // The real stream is restored in finally, so later tests write to stderr even if a report
    // throws.
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setErr(new PrintStream(log, true));
    try {
      // the same trace twice, with different messages
      for (String message : List.of("first", "second")) {
        // Both exceptions are created on this same line, so their stack traces match and only the
        // message differs.
        Exception e = new IllegalStateException(message);
        errors.report(BatchUtils.extractError(e));
        exceptions.report(e);
      }
    } finally {
      System.setErr(err);
    }

    String logged = log.toString();
    // The repeat is still logged with its own message, just not with a second trace.
    assertTrue(logged.contains("second"));
    // one trace from each reporter
    assertEquals(3, logged.split("StepReportersTest.repeatedTraceIsLoggedOnceForItsType\\(").length);
  }
}
