// Stand-in for the host runtime: the transaction bound to the current thread.
package org.mule.runtime.core.api.transaction;

public final class TransactionCoordination {

  private static final ThreadLocal<Object> TRANSACTION = new ThreadLocal<>();

  private TransactionCoordination() {}

  public static boolean isTransactionActive() {
    return TRANSACTION.get() != null;
  }

  public static void bindTransaction(Object transaction) {
    // The host throws TransactionException here, not IllegalStateException.
    if (TRANSACTION.get() != null) {
      throw new IllegalStateException("A transaction is already bound to the current thread: " + TRANSACTION.get());
    }
    TRANSACTION.set(transaction);
  }

  public static void unbindTransaction() {
    TRANSACTION.remove();
  }
}
