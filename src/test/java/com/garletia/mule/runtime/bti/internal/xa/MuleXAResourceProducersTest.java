/*
 * Exercises the XA resource producers that expose Mule connections to Bitronix. The tests cover
 * recovery on the connection-handler producer, the release of a handler when recovery cannot
 * start, and the dropping of resource holders when their handler or holder closes. One
 * transactional queue manager feeds both a test connection provider and a queue-manager producer.
 * The connection-handler producer gets its connections through a management strategy built over
 * that provider. Recovery runs in start and end pairs, and the tests check that one start cannot
 * overlap another.
 */
package com.garletia.mule.runtime.bti.internal.xa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bitronix.tm.recovery.RecoveryException;
import bitronix.tm.resource.common.XAResourceHolder;

import com.garletia.mule.runtime.bti.QueueXAConnectionProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAResource;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.core.api.util.queue.QueueSession;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.core.internal.connection.DefaultConnectionManagementStrategy;
import org.mule.runtime.core.internal.util.queue.TransactionalQueueManager;
import org.mule.sdk.api.connectivity.XATransactionalConnection;

class MuleXAResourceProducersTest {

  /**
   * Shared by the provider and by the queue producer of the last test, so both see the same
   * queues.
   */
  private final TransactionalQueueManager queueManager = new TransactionalQueueManager();
  private final QueueXAConnectionProvider provider = new QueueXAConnectionProvider(queueManager);
  private final ConnectionManagementStrategy hostStrategy = new DefaultConnectionManagementStrategy<>(provider);
  /**
   * Wraps the host strategy; the handlers it returns decide when holders appear and disappear, as
   * the last test shows.
   */
  private final MuleXAConnectionHandlerResourceProducer producer = new MuleXAConnectionHandlerResourceProducer(hostStrategy);

  @Test
  void recoveryRunsOneAtATimeAndAFailedStartAlertsAndAllowsARetry() throws Exception {
    List<String> alerts = new ArrayList<>();
    producer.setUniqueName("resource");
    producer.setAlertingSupport((name, data) -> alerts.add(name + " " + data));
    // The provider fails its next connection attempt, so the first startRecovery fails. The alert
    // reads as the event name followed by the producer's unique name.
    provider.failNext(1);
    assertThrows(RecoveryException.class, producer::startRecovery);
    assertEquals(List.of("XA_RECOVERY_START_ERROR resource"), alerts);

    // The failed start left no recovery in progress, so a retry succeeds. A second start before
    // endRecovery is refused.
    assertNotNull(producer.startRecovery());
    assertTrue(assertThrows(RecoveryException.class, producer::startRecovery).getMessage().contains("already in progress"));
    producer.endRecovery();
    // Every connection recovery opened has been closed by endRecovery.
    assertEquals(provider.connected, provider.closed);
    producer.startRecovery();
    producer.endRecovery();
    // A successful start and end raise no further alert; only the failed start did.
    assertEquals(1, alerts.size());
  }

  @Test
  void failedRecoveryStartReleasesTheConnectionItTook() throws Exception {
    List<String> released = new ArrayList<>();
    // A handler whose getConnection always fails, recording each release.
    ConnectionHandlerAdapter<XATransactionalConnection> lost = new ConnectionHandlerAdapter<>() {

      @Override
      public XATransactionalConnection getConnection() throws ConnectionException {
        throw new ConnectionException(new IOException("connection lost"));
      }

      @Override
      public void release() {
        released.add("released");
      }

      @Override
      public void invalidate() {}

      @Override
      public void close() {}

      @Override
      public ConnectionProvider<XATransactionalConnection> getConnectionProvider() {
        return null;
      }
    };
    MuleXAConnectionHandlerResourceProducer lostProducer =
        new MuleXAConnectionHandlerResourceProducer(new ConnectionManagementStrategy<XATransactionalConnection>(null) {

          @Override
          public ConnectionHandler<XATransactionalConnection> getConnectionHandler() {
            return lost;
          }

          @Override
          public void close() {}
        });
    // Alerts are discarded here; only the release is checked.
    lostProducer.setAlertingSupport((name, data) -> {
    });

    assertThrows(RecoveryException.class, lostProducer::startRecovery);
    // Exactly one release: the handler taken for recovery goes back even though no connection came
    // out of it.
    assertEquals(List.of("released"), released);
  }

  @Test
  void holdersAreDroppedOnceClosed() throws Exception {
    ConnectionHandlerAdapter handler =
        (ConnectionHandlerAdapter) producer.getConnectionHandler((ConnectionHandlerAdapter) hostStrategy.getConnectionHandler());
    XAResource xaResource = ((QueueXAConnectionProvider.QueueXAConnection) handler.getConnection()).getXAResource();
    assertNotNull(producer.findXAResourceHolder(xaResource));
    handler.close();
    // Closing the wrapping handler removes that holder.
    assertNull(producer.findXAResourceHolder(xaResource));

    // two handlers over one connection: the earlier one closing keeps the later one's holder
    ConnectionHandlerAdapter shared = (ConnectionHandlerAdapter) hostStrategy.getConnectionHandler();
    ConnectionHandlerAdapter earlier = (ConnectionHandlerAdapter) producer.getConnectionHandler(shared);
    ConnectionHandlerAdapter later = (ConnectionHandlerAdapter) producer.getConnectionHandler(shared);
    XAResource sharedResource = ((QueueXAConnectionProvider.QueueXAConnection) later.getConnection()).getXAResource();
    earlier.close();
    // The later handler still holds the shared connection, so its holder survives the earlier
    // handler's close.
    assertNotNull(producer.findXAResourceHolder(sharedResource));

    QueueManagerXaResourceProducer queueProducer = new QueueManagerXaResourceProducer(queueManager, "queues");
    QueueSession session = queueManager.getQueueSession();
    // There is no holder until the session is added; after that, repeated lookups return the same
    // holder.
    assertNull(queueProducer.findXAResourceHolder(session));
    queueProducer.addXaResource(session);
    XAResourceHolder holder = queueProducer.findXAResourceHolder(session);
    assertSame(holder, queueProducer.findXAResourceHolder(session));
    holder.close();
    // After the holder closes, a lookup no longer returns that holder.
    assertNotSame(holder, queueProducer.findXAResourceHolder(session));
  }
}
