/*
 * Maps a job instance to the transaction context its records are buffered under. As a functional
 * interface, it can be given as a lambda.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.transaction;

import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

/**
 * Knows the {@link BatchTransactionContext} that records of a job instance are to be buffered under.
 */
@FunctionalInterface
public interface BatchTransactionContextProvider {

  BatchTransactionContext get(BatchJobInstanceAdapter jobInstance);
}
