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

import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAResource;

import org.junit.jupiter.api.Test;
import org.mule.runtime.core.api.util.queue.QueueSession;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.core.internal.connection.DefaultConnectionManagementStrategy;
import org.mule.runtime.core.internal.util.queue.TransactionalQueueManager;

class MuleXAResourceProducersTest {

  private final TransactionalQueueManager queueManager = new TransactionalQueueManager();
  private final QueueXAConnectionProvider provider = new QueueXAConnectionProvider(queueManager);
  private final ConnectionManagementStrategy hostStrategy = new DefaultConnectionManagementStrategy<>(provider);
  private final MuleXAConnectionHandlerResourceProducer producer = new MuleXAConnectionHandlerResourceProducer(hostStrategy);

  @Test
  void recoveryRunsOneAtATimeAndAFailedStartAlertsAndAllowsARetry() throws Exception {
    List<String> alerts = new ArrayList<>();
    producer.setUniqueName("resource");
    producer.setAlertingSupport((name, data) -> alerts.add(name + " " + data));
    provider.failNext(1);
    assertThrows(RecoveryException.class, producer::startRecovery);
    assertEquals(List.of("XA_RECOVERY_START_ERROR resource"), alerts);

    assertNotNull(producer.startRecovery());
    assertTrue(assertThrows(RecoveryException.class, producer::startRecovery).getMessage().contains("already in progress"));
    producer.endRecovery();
    assertEquals(provider.connected, provider.closed);
    producer.startRecovery();
    producer.endRecovery();
    assertEquals(1, alerts.size());
  }

  @Test
  void holdersAreDroppedOnceClosed() throws Exception {
    ConnectionHandlerAdapter handler =
        (ConnectionHandlerAdapter) producer.getConnectionHandler((ConnectionHandlerAdapter) hostStrategy.getConnectionHandler());
    XAResource xaResource = ((QueueXAConnectionProvider.QueueXAConnection) handler.getConnection()).getXAResource();
    assertNotNull(producer.findXAResourceHolder(xaResource));
    handler.close();
    assertNull(producer.findXAResourceHolder(xaResource));

    QueueManagerXaResourceProducer queueProducer = new QueueManagerXaResourceProducer(queueManager, "queues");
    QueueSession session = queueManager.getQueueSession();
    XAResourceHolder holder = queueProducer.findXAResourceHolder(session);
    assertSame(holder, queueProducer.findXAResourceHolder(session));
    holder.close();
    assertNotSame(holder, queueProducer.findXAResourceHolder(session));
  }
}
