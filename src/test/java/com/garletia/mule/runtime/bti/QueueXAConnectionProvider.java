/*
 * Test connection provider whose connections are XA resources backed by sessions of a host queue
 * manager, so a transaction's outcome can be observed in the queues. It records every connection
 * created in connected and every connection disconnected or closed in closed. failNext makes a set
 * number of later connects fail, for testing failures.
 */
package com.garletia.mule.runtime.bti;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.transaction.xa.XAResource;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.core.api.util.queue.Queue;
import org.mule.runtime.core.api.util.queue.QueueManager;
import org.mule.runtime.core.api.util.queue.QueueSession;
import org.mule.sdk.api.connectivity.XATransactionalConnection;

/**
 * XA connections whose resource is a session of a host queue manager: their work is what they put on its queues.
 */
public class QueueXAConnectionProvider implements ConnectionProvider<QueueXAConnectionProvider.QueueXAConnection> {

  /**
   * Every connection handed out, in creation order.
   */
  public final List<QueueXAConnection> connected = new CopyOnWriteArrayList<>();
  /**
   * Connections disconnected or closed.
   */
  public final List<QueueXAConnection> closed = new CopyOnWriteArrayList<>();
  private final QueueManager queueManager;
  /**
   * Volatile so a count set from the test thread is seen by a connect running on another thread.
   */
  private volatile int failures;

  public QueueXAConnectionProvider(QueueManager queueManager) {
    this.queueManager = queueManager;
  }

  /**
   * The next {@code failures} connects fail.
   */
  public void failNext(int failures) {
    this.failures = failures;
  }

  @Override
  public QueueXAConnection connect() throws ConnectionException {
    // For example, after failNext(2) the next two calls throw ConnectionException and the third
    // returns a connection.
    if (failures > 0) {
      failures--;
      throw new ConnectionException(new IOException("connection refused"));
    }
    // Each connection gets a new queue session, so two connections do not share transactional
    // state.
    QueueXAConnection connection = new QueueXAConnection(queueManager.getQueueSession());
    connected.add(connection);
    return connection;
  }

  @Override
  public void disconnect(QueueXAConnection connection) {
    // Both disconnect and close add to the list, so a connection that goes through both appears
    // twice.
    closed.add(connection);
  }

  public class QueueXAConnection implements XATransactionalConnection {

    private final QueueSession session;

    QueueXAConnection(QueueSession session) {
      this.session = session;
    }

    public Queue queue(String name) {
      return session.getQueue(name);
    }

    @Override
    public XAResource getXAResource() {
      // The session itself is the XA resource, so enlisting it makes its puts and polls part of
      // the transaction.
      return session;
    }

    @Override
    public void close() {
      closed.add(this);
    }
  }
}
