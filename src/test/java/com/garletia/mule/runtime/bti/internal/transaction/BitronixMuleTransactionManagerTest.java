/*
 * Shows Mule queue sessions enlisted in a Bitronix transaction committing and rolling back with
 * it. Each session is named after its own context's queue manager, and none can be enlisted once
 * the manager is shut down. Two contexts each get their own manager. Both managers are shut down
 * in the finally block, so that happens even when an assertion fails.
 */
package com.garletia.mule.runtime.bti.internal.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bitronix.tm.resource.ResourceRegistrar;

import jakarta.transaction.SystemException;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.mule.runtime.core.api.util.queue.Queue;
import org.mule.runtime.core.api.util.queue.QueueSession;
import org.mule.runtime.core.internal.context.DefaultMuleContext;

class BitronixMuleTransactionManagerTest {

  @Test
  void enlistedQueueSessionCommitsOrRollsBackWithTheTransactionUntilShutdown() throws Exception {
    DefaultMuleContext muleContext = new DefaultMuleContext();
    BitronixMuleTransactionManager tm = new BitronixMuleTransactionManager(muleContext);
    DefaultMuleContext other = new DefaultMuleContext();
    BitronixMuleTransactionManager otherTm = new BitronixMuleTransactionManager(other);
    try {
      QueueSession session = muleContext.getQueueManager().getQueueSession();
      tm.begin();
      tm.getTransaction().enlistResource(session);
      session.getQueue("work").put("kept");
      tm.commit();

      tm.begin();
      tm.getTransaction().enlistResource(session);
      // The committed "kept" is visible in the next transaction; polling it and adding "dropped"
      // are both undone by the rollback.
      assertEquals("kept", session.getQueue("work").poll(0));
      session.getQueue("work").put("dropped");
      tm.rollback();

      Queue queue = muleContext.getQueueManager().getQueueSession().getQueue("work");
      // A fresh session sees kept exactly once and then an empty queue, so the rollback restored
      // the poll and discarded the put.
      assertEquals("kept", queue.poll(0));
      assertNull(queue.poll(0));

      // a second context's session is enlisted under that context's queue manager
      tm.begin();
      QueueSession otherSession = other.getQueueManager().getQueueSession();
      // The other session joins through the other manager while this thread's transaction is open.
      // The names read back are this context's first and then the other's.
      otherTm.getTransaction().enlistResource(otherSession);
      tm.getTransaction().enlistResource(session);
      assertEquals(List.of("mule-queue-manager-" + muleContext.getId(), "mule-queue-manager-" + other.getId()),
                   Stream.of(session, otherSession)
                       .map(resource -> ResourceRegistrar.findXAResourceHolder(resource).getResourceBean().getUniqueName())
                       .toList());
      tm.commit();
    } finally {
      otherTm.shutdown();
      tm.shutdown();
    }

    // Shut down, the manager no longer knows the queue manager's sessions.
    tm.begin();
    try {
      assertThrows(SystemException.class,
                   () -> tm.getTransaction().enlistResource(muleContext.getQueueManager().getQueueSession()));
    } finally {
      tm.rollback();
      tm.shutdown();
    }
  }
}
