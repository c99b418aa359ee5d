/*
 * Checks how the JMS connection factory decorator turns an ActiveMQ XA factory into a pooled
 * Bitronix wrapper. The tests run against an in-memory broker and one transaction manager that all
 * tests share. Each test goes through decorate, which registers the manager, injects the decorator
 * and keeps the result in decorated so the after-each hook can close the pool. The XA factory
 * records every physical connection it opens, so tests can count opens and see which credentials
 * were used. A latch lets a test wait for a given number of opens.
 */
package com.garletia.mule.runtime.bti.internal.jms;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.mule.runtime.bti.api.jms.JmsConnectionConfig;
import com.garletia.mule.runtime.bti.internal.transaction.BitronixMuleTransactionManager;

import jakarta.transaction.TransactionManager;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.XAConnection;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQXAConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.runtime.core.internal.context.DefaultMuleContext;

class BitronixConnectionFactoryDecoratorTest {

  /**
   * The vm transport with create=false only connects to the broker named bti started before all
   * tests, and never starts one of its own.
   */
  private static final String URL = "vm://bti?create=false";
  private static BrokerService broker;
  private static BitronixMuleTransactionManager txManager;
  /**
   * JUnit makes a new instance per test, so this list starts empty in every test. It is
   * copy-on-write because pool threads may open connections too, as in the idle-time test.
   */
  private final List<String> users = new CopyOnWriteArrayList<>();
  /**
   * Counts down once per physical open; two opens are what the idle-time test waits for.
   */
  private final CountDownLatch opened = new CountDownLatch(2);
  private final ConnectionFactory xaFactory = new ActiveMQXAConnectionFactory(URL) {

    @Override
    public XAConnection createXAConnection(String user, String password) throws JMSException {
      users.add(user + ":" + password);
      opened.countDown();
      return super.createXAConnection(user, password);
    }
  };
  private final DefaultMuleContext muleContext = new DefaultMuleContext();
  private final BitronixConnectionFactoryDecorator decorator = new BitronixConnectionFactoryDecorator();
  private ConnectionFactory decorated;

  /**
   * The accessors the record generates carry the getter names, so it serves as the connection
   * config without any method bodies.
   */
  record Config(String getName, String getUsername, String getPassword, int getMaxIdleTime, int getMinPoolSize,
                int getMaxPoolSize) implements JmsConnectionConfig {
  }

  @BeforeAll
  static void start() throws Exception {
    broker = new BrokerService();
    broker.setBrokerName("bti");
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.start();
    txManager = new BitronixMuleTransactionManager();
  }

  @AfterAll
  static void stop() throws Exception {
    // The manager is shut down before the broker, the reverse of the start order.
    txManager.shutdown();
    broker.stop();
  }

  @AfterEach
  void closePool() {
    // Only a wrapper owns a pool; tests that get a plain factory back have nothing to close.
    if (decorated instanceof BitronixConnectionFactoryWrapper) {
      ((BitronixConnectionFactoryWrapper) decorated).close();
    }
  }

  private ConnectionFactory decorate(ConnectionFactory factory, String user, int maxIdleTime, int min, int max) {
    // The decorator gets its transaction manager by injection from the context, so registration
    // must come before inject.
    muleContext.registerObject("txManager", txManager);
    muleContext.inject(decorator);
    decorated = decorator.decorate(factory, new Config("jms", user, "pw", maxIdleTime, min, max), muleContext);
    return decorated;
  }

  @Test
  void decoratesAnXaFactoryIntoAWrapperWithTheConfig() throws Exception {
    decorate(xaFactory, "ann", 30, 1, 2).createConnection().close();
    BitronixConnectionFactoryWrapper wrapper = (BitronixConnectionFactoryWrapper) decorated;
    // The config's 30, 1 and 2 reach the wrapper's max idle time, min pool size and max pool size
    // unchanged.
    assertEquals(List.of(30, 1, 2), List.of(wrapper.getMaxIdleTime(), wrapper.getMinPoolSize(), wrapper.getMaxPoolSize()));
    assertEquals(List.of("ann:pw"), users);
  }

  @Test
  void givesAWrapperTheConfigCredentials() throws Exception {
    ConnectionFactory wrapper = decorate(xaFactory, "ann", 30, 0, 1);
    // Decorating a wrapper again hands back the same object, switched to bob's credentials. The
    // connection is only created after that, so the one recorded open must be bob:pw.
    assertSame(wrapper, decorate(wrapper, "bob", 30, 0, 1));
    wrapper.createConnection().close();
    assertEquals(List.of("bob:pw"), users);
  }

  @Test
  void leavesOtherFactoriesAndTransactionManagersAlone() {
    ConnectionFactory plain = new ActiveMQConnectionFactory(URL);
    // A non-XA factory passes through undecorated.
    assertSame(plain, decorate(plain, "ann", 30, 0, 1));
    assertTrue(decorator.appliesTo(xaFactory, muleContext));
    // A proxy that answers null to every call stands for a different transaction manager. Once the
    // decorator holds it, the decorator no longer applies to the XA factory.
    decorator.setTxManager((TransactionManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                                                                         new Class<?>[] {TransactionManager.class},
                                                                         (proxy, method, args) -> null));
    assertFalse(decorator.appliesTo(xaFactory));
  }

  @Test
  void sendsWithTheTransaction() throws Exception {
    ConnectionFactory factory = decorate(xaFactory, "ann", 30, 0, 2);
    // Two is rolled back, so a plain consumer must see one and then three.
    send(factory, "one", true);
    send(factory, "two", false);
    send(factory, "three", true);
    try (Connection connection = new ActiveMQConnectionFactory(URL).createConnection()) {
      connection.start();
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageConsumer consumer = session.createConsumer(session.createQueue("bti"));
      assertEquals("one", ((TextMessage) consumer.receive(5000)).getText());
      assertEquals("three", ((TextMessage) consumer.receive(5000)).getText());
    }
  }

  private void send(ConnectionFactory factory, String text, boolean commit) throws Exception {
    // The transaction starts before the connection is borrowed. The connection and session close
    // before commit or rollback, so the outcome must still apply to work done through the closed
    // session.
    txManager.begin();
    try (Connection connection = factory.createConnection(); Session session = connection.createSession()) {
      session.createProducer(session.createQueue("bti")).send(session.createTextMessage(text));
    }
    if (commit) {
      txManager.commit();
    } else {
      txManager.rollback();
    }
  }

  @Test
  void keepsConnectionsWithinMaxPoolSize() throws Exception {
    ConnectionFactory factory = decorate(xaFactory, "ann", 30, 0, 1);
    Connection first = factory.createConnection();
    // With max pool size 1 and the first connection held, the second borrow would block, so it
    // runs on its own thread.
    FutureTask<Connection> second = new FutureTask<>(factory::createConnection);
    Thread borrower = new Thread(second);
    borrower.start();
    // the second borrower waits in the full pool until the first gives its connection back
    while (borrower.getState() != Thread.State.TIMED_WAITING && !second.isDone()) {
      Thread.onSpinWait();
    }
    assertFalse(second.isDone());
    first.close();
    second.get(10, SECONDS).close();
    // One recorded open means the second borrower got the returned connection rather than a new
    // one.
    assertEquals(1, users.size());
  }

  @Test
  void closesConnectionsIdleLongerThanMaxIdleTime() throws Exception {
    // the idle connection is closed, and the pool opens another one to keep its min size
    decorate(xaFactory, "ann", 1, 1, 1).createConnection().close();
    // The latch starts at 2: one open for the first connection and one for its replacement. Ten
    // seconds bounds the wait.
    assertTrue(opened.await(10, SECONDS));
  }
}
