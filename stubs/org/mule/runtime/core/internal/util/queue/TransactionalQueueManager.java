// Stand-in for the host runtime: in-memory named queues with transactional sessions.
package org.mule.runtime.core.internal.util.queue;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;
import org.mule.runtime.core.api.util.queue.Queue;
import org.mule.runtime.core.api.util.queue.QueueManager;
import org.mule.runtime.core.api.util.queue.QueueSession;

/**
 * Every queue lives only in memory here, whatever its configuration, while the host's manager can
 * also keep persistent queues on disk.
 */
public class TransactionalQueueManager implements QueueManager {

  /**
   * The committed items of each queue. This map and every session's transaction are guarded by {@link #lock}.
   */
  private final Map<String, LinkedList<Serializable>> queues = new HashMap<>();
  private final ReentrantLock lock = new ReentrantLock();
  private final Condition itemsAdded = lock.newCondition();

  @Override
  public QueueSession getQueueSession() {
    return new Session();
  }

  private LinkedList<Serializable> committed(String name) {
    return queues.computeIfAbsent(name, n -> new LinkedList<>());
  }

  /**
   * The uncommitted work of one session: items put, to add on commit, and items taken, to give back on rollback.
   */
  private final class Transaction {

    private final Map<String, List<Serializable>> puts = new LinkedHashMap<>();
    private final Map<String, List<Serializable>> takes = new LinkedHashMap<>();

    private List<Serializable> puts(String name) {
      return puts.computeIfAbsent(name, n -> new ArrayList<>());
    }

    private List<Serializable> takes(String name) {
      return takes.computeIfAbsent(name, n -> new ArrayList<>());
    }

    private void commit() {
      puts.forEach((name, items) -> committed(name).addAll(items));
      itemsAdded.signalAll();
    }

    private void rollback() {
      takes.forEach((name, items) -> {
        LinkedList<Serializable> queue = committed(name);
        for (ListIterator<Serializable> it = items.listIterator(items.size()); it.hasPrevious();) {
          queue.addFirst(it.previous());
        }
      });
      itemsAdded.signalAll();
    }
  }

  private final class Session implements QueueSession {

    private Transaction transaction;
    private Xid xid;
    private int transactionTimeout;

    @Override
    public Queue getQueue(String name) {
      return new SessionQueue(this, name);
    }

    @Override
    public void begin() throws ResourceManagerException {
      lock.lock();
      try {
        if (transaction != null) {
          throw new ResourceManagerException(createStaticMessage("A transaction is already active in this session"));
        }
        transaction = new Transaction();
      } finally {
        lock.unlock();
      }
    }

    @Override
    public void commit() throws ResourceManagerException {
      complete(true);
    }

    @Override
    public void rollback() throws ResourceManagerException {
      complete(false);
    }

    private void complete(boolean commit) throws ResourceManagerException {
      lock.lock();
      try {
        if (transaction == null) {
          throw new ResourceManagerException(createStaticMessage("No transaction is active in this session"));
        }
        finish(commit);
      } finally {
        lock.unlock();
      }
    }

    private void finish(boolean commit) {
      if (commit) {
        transaction.commit();
      } else {
        transaction.rollback();
      }
      transaction = null;
      xid = null;
    }

    @Override
    public void start(Xid xid, int flags) throws XAException {
      lock.lock();
      try {
        if (flags == TMJOIN || flags == TMRESUME) {
          checkXid(xid);
        } else if (transaction != null) {
          throw new XAException(XAException.XAER_PROTO);
        } else {
          transaction = new Transaction();
          this.xid = xid;
        }
      } finally {
        lock.unlock();
      }
    }

    @Override
    public void end(Xid xid, int flags) throws XAException {
      lock.lock();
      try {
        checkXid(xid);
      } finally {
        lock.unlock();
      }
    }

    @Override
    public int prepare(Xid xid) throws XAException {
      lock.lock();
      try {
        checkXid(xid);
        return XA_OK;
      } finally {
        lock.unlock();
      }
    }

    @Override
    public void commit(Xid xid, boolean onePhase) throws XAException {
      completeXa(xid, true);
    }

    @Override
    public void rollback(Xid xid) throws XAException {
      completeXa(xid, false);
    }

    /**
     * Forgets the transaction, giving back what it took.
     */
    @Override
    public void forget(Xid xid) throws XAException {
      completeXa(xid, false);
    }

    private void completeXa(Xid xid, boolean commit) throws XAException {
      lock.lock();
      try {
        checkXid(xid);
        finish(commit);
      } finally {
        lock.unlock();
      }
    }

    private void checkXid(Xid xid) throws XAException {
      if (this.xid == null || !this.xid.equals(xid)) {
        throw new XAException(XAException.XAER_NOTA);
      }
    }

    /**
     * Nothing to recover: the queues are in memory, so no prepared transaction outlives its session.
     */
    @Override
    public Xid[] recover(int flag) {
      return new Xid[0];
    }

    @Override
    public boolean isSameRM(XAResource xaResource) {
      return xaResource == this;
    }

    @Override
    public int getTransactionTimeout() {
      return transactionTimeout;
    }

    @Override
    public boolean setTransactionTimeout(int seconds) {
      transactionTimeout = seconds;
      return true;
    }
  }

  private final class SessionQueue implements Queue {

    private final Session session;
    private final String name;

    private SessionQueue(Session session, String name) {
      this.session = session;
      this.name = name;
    }

    @Override
    public void put(Serializable item) {
      lock.lock();
      try {
        if (session.transaction != null) {
          session.transaction.puts(name).add(item);
        } else {
          committed(name).add(item);
          itemsAdded.signalAll();
        }
      } finally {
        lock.unlock();
      }
    }

    /**
     * Committed items come first; in a transaction, then the session's own uncommitted puts.
     */
    @Override
    public Serializable poll(long timeoutMillis) throws InterruptedException {
      long nanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
      lock.lockInterruptibly();
      try {
        while (true) {
          Serializable item = committed(name).pollFirst();
          if (item != null) {
            if (session.transaction != null) {
              session.transaction.takes(name).add(item);
            }
            return item;
          }
          if (session.transaction != null && !session.transaction.puts(name).isEmpty()) {
            return session.transaction.puts(name).remove(0);
          }
          if (nanos <= 0) {
            return null;
          }
          nanos = itemsAdded.awaitNanos(nanos);
        }
      } finally {
        lock.unlock();
      }
    }

    @Override
    public int size() {
      lock.lock();
      try {
        return committed(name).size() + (session.transaction != null ? session.transaction.puts(name).size() : 0);
      } finally {
        lock.unlock();
      }
    }

    @Override
    public void clear() {
      lock.lock();
      try {
        if (session.transaction != null) {
          session.transaction.takes(name).addAll(committed(name));
          session.transaction.puts(name).clear();
        }
        committed(name).clear();
      } finally {
        lock.unlock();
      }
    }
  }
}
