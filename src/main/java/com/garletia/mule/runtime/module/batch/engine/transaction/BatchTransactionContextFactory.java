package com.garletia.mule.runtime.module.batch.engine.transaction;

import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

/**
 * Creates new {@link BatchTransactionContext} instances.
 */
public interface BatchTransactionContextFactory {

  /**
   * Creates a new instance of {@link BatchTransactionContext} which will be the wrapper of the context for the transaction.
   *
   * @param jobInstance the {@link BatchJobInstanceAdapter} that will be executed by the transaction
   * @return the {@link BatchTransactionContext} to control the execution
   */
  BatchTransactionContext createTransactionContext(BatchJobInstanceAdapter jobInstance);

  /**
   * Rolls back all the open transactions in the context
   * and closes the factory.
   */
  void closeAndRollback();

  /**
   * @return open transactions count
   */
  int countOpenTransactions();
}
