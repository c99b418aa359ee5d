/*
 * Tests the factory that the host registers under the key in FACTORY: that registering it does not
 * start Bitronix, that queue work done through an enlisted connection is committed or rolled back
 * with the transaction, how pooled connections are reused, invalidated and closed, and that
 * building a strategy runs a recovery connect. Each test starts a fresh DefaultMuleContext and a
 * QueueXAConnectionProvider over its queue manager. Every strategy made through strategy() is
 * closed after the test, before the context stops.
 */
package com.garletia.mule.runtime.bti.internal.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bitronix.tm.TransactionManagerServices;

import com.garletia.mule.runtime.bti.QueueXAConnectionProvider;
import com.garletia.mule.runtime.bti.QueueXAConnectionProvider.QueueXAConnection;
import com.garletia.mule.runtime.bti.internal.transaction.BitronixMuleTransactionManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.core.api.util.queue.Queue;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.core.internal.connection.DefaultConnectionManagementStrategy;
import org.mule.runtime.core.internal.context.DefaultMuleContext;

class BtiXAConnectionManagementStrategyFactoryTest {

  /**
   * Registry key under which the host registers the factory.
   */
  private static final String FACTORY = "bti.xa.connection.management.strategy";
  /**
   * One transaction manager is shared by all tests and shut down once after the last of them.
   */
  private static final BitronixMuleTransactionManager tm = new BitronixMuleTransactionManager();

  /**
   * Filled by strategy() and drained by closeStrategies, so no strategy outlives its test.
   */
  private final List<ConnectionManagementStrategy<?>> strategies = new ArrayList<>();
  private DefaultMuleContext muleContext;
  private BtiXAConnectionManagementStrategyFactory factory;
  private QueueXAConnectionProvider provider;

  @BeforeEach
  void configureHost() throws Exception {
    muleContext = new DefaultMuleContext();
    muleContext.start();
    factory = muleContext.lookupObject(FACTORY);
    provider = new QueueXAConnectionProvider(muleContext.getQueueManager());
  }

  @AfterEach
  void closeStrategies() throws Exception {
    for (ConnectionManagementStrategy<?> strategy : strategies) {
      strategy.close();
    }
    muleContext.stop();
  }

  @AfterAll
  static void shutdown() {
    tm.shutdown();
  }

  @Test
  void hostRegistersTheFactoryWithoutStartingBitronix() throws Exception {
    // The manager is shut down first so the assertion below shows that starting a host and looking
    // up the factory does not start Bitronix again.
    tm.shutdown();
    DefaultMuleContext host = new DefaultMuleContext();
    host.start();
    assertInstanceOf(BtiXAConnectionManagementStrategyFactory.class, host.lookupObject(FACTORY));
    assertFalse(TransactionManagerServices.isTransactionManagerRunning());
  }

  @ParameterizedTest(name = "pooled: {0}")
  @ValueSource(booleans = {false, true})
  void enlistedConnectionCommitsOrRollsBackWithTheTransaction(boolean pooled) throws Exception {
    ConnectionManagementStrategy<QueueXAConnection> strategy = strategy(pooled);
    ConnectionHandler<QueueXAConnection> handler = beginEnlisted(strategy);
    // The put is done inside the transaction begun by beginEnlisted, so it becomes visible only
    // once the commit below goes through.
    handler.getConnection().queue("work").put("kept");
    tm.commit();
    handler.release();

    handler = beginEnlisted(strategy);
    // The poll is transactional too, so the rollback below returns "kept" to the queue as well as
    // discarding "dropped". The final checks then find "kept" and nothing after it.
    assertEquals("kept", handler.getConnection().queue("work").poll(0));
    handler.getConnection().queue("work").put("dropped");
    tm.rollback();
    handler.release();

    // A new session outside any transaction reads the committed state of the queue.
    Queue queue = muleContext.getQueueManager().getQueueSession().getQueue("work");
    assertEquals("kept", queue.poll(0));
    assertNull(queue.poll(0));
  }

  @Test
  void releasedPooledConnectionIsReusedButAnInvalidatedOrClosedOneIsGone() throws Exception {
    ConnectionManagementStrategy<QueueXAConnection> strategy = strategy(true);
    ConnectionHandlerAdapter<QueueXAConnection> handler = adapter(strategy);
    QueueXAConnection first = handler.getConnection();
    handler.release();
    // After release the handler refuses to give out the connection, and the error message names
    // the pooled state.
    assertTrue(assertThrows(IllegalStateException.class, handler::getConnection).getMessage().contains("IN_POOL"));
    handler = adapter(strategy);
    // With the connection back in the pool, a new handler receives the same instance.
    assertSame(first, handler.getConnection());

    // Invalidating closes the connection on the provider, so the next handler gets a new one.
    handler.invalidate();
    assertTrue(provider.closed.contains(first));
    handler = adapter(strategy);
    QueueXAConnection second = handler.getConnection();
    assertNotSame(first, second);

    // Closing reaches the provider in the same way and leaves the handler unusable; a later
    // handler gets a third, distinct connection.
    handler.close();
    assertTrue(provider.closed.contains(second));
    assertTrue(assertThrows(IllegalStateException.class, handler::getConnection).getMessage().contains("CLOSED"));
    QueueXAConnection third = adapter(strategy).getConnection();
    assertNotSame(first, third);
    assertNotSame(second, third);
  }

  @Test
  void registrationRunsRecoveryThroughTheHostStrategy() throws Exception {
    // Only the strategy is built here, with no handler requested, so the single connect that is
    // seen comes from the recovery run during registration.
    strategy(false);
    assertEquals(1, provider.connected.size());
    // Equal lists mean the same connection, in the same order, was opened and then closed.
    assertEquals(provider.connected, provider.closed);
  }

  private ConnectionManagementStrategy<QueueXAConnection> strategy(boolean pooled) {
    // The pooled branch passes the provider and two numbers to the factory; the other branch wraps
    // the host's default strategy.
    ConnectionManagementStrategy<QueueXAConnection> strategy = pooled ? factory.create(provider, 1, 3)
        : factory.create(provider, new DefaultConnectionManagementStrategy<>(provider));
    strategies.add(strategy);
    return strategy;
  }

  private ConnectionHandler<QueueXAConnection> beginEnlisted(ConnectionManagementStrategy<QueueXAConnection> strategy)
      throws Exception {
    tm.begin();
    ConnectionHandler<QueueXAConnection> handler = strategy.getConnectionHandler();
    // The connection's resource is enlisted by hand, so the transaction governs the queue work
    // done through this handler until commit or rollback.
    tm.getTransaction().enlistResource(handler.getConnection().getXAResource());
    return handler;
  }

  private static ConnectionHandlerAdapter<QueueXAConnection> adapter(ConnectionManagementStrategy<QueueXAConnection> strategy)
      throws Exception {
    // The cast gives access to invalidate and close, which the tests call on the handler.
    return (ConnectionHandlerAdapter<QueueXAConnection>) strategy.getConnectionHandler();
  }
}
