/*
 * Runs the same decorator checks as the JMS variant, but on the Jakarta messaging API. The tests
 * use an embedded Artemis server reached over the in-VM acceptor and one Bitronix transaction
 * manager shared by all tests. decorate always uses max idle time 30, min pool size 1 and max pool
 * size 2, and varies only the user. It keeps the result so the after-each hook can close it. The
 * XA factory records the credentials of each physical connection it opens.
 */
package com.garletia.mule.runtime.bti.internal.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.mule.runtime.bti.api.messaging.MessagingConnectionConfig;
import com.garletia.mule.runtime.bti.internal.transaction.BitronixMuleTransactionManager;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import jakarta.jms.XAConnection;
import jakarta.transaction.TransactionManager;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.ActiveMQServer;
import org.apache.activemq.artemis.core.server.ActiveMQServers;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.apache.activemq.artemis.jms.client.ActiveMQXAConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.runtime.core.internal.context.DefaultMuleContext;

class BitronixConnectionFactoryDecoratorTest {

  /**
   * The same address names the server's in-VM acceptor and the clients' connection target, so both
   * sides must keep it in step.
   */
  private static final String URL = "vm://0";
  private static ActiveMQServer server;
  private static BitronixMuleTransactionManager txManager;
  /**
   * Copy-on-write so opens recorded from any connecting thread are kept; each test instance starts
   * with an empty list.
   */
  private final List<String> users = new CopyOnWriteArrayList<>();
  private final ConnectionFactory xaFactory = new ActiveMQXAConnectionFactory(URL) {

    @Override
    public XAConnection createXAConnection(String user, String password) throws JMSException {
      users.add(user + ":" + password);
      return super.createXAConnection(user, password);
    }
  };
  private final DefaultMuleContext muleContext = new DefaultMuleContext();
  private final BitronixConnectionFactoryDecorator decorator = new BitronixConnectionFactoryDecorator();
  private ConnectionFactory decorated;

  /**
   * Its accessors carry getter names, so the record satisfies the messaging config without method
   * bodies.
   */
  record Config(String getName, String getUsername, String getPassword, int getMaxIdleTime, int getMinPoolSize,
                int getMaxPoolSize) implements MessagingConnectionConfig {
  }

  @BeforeAll
  static void start() throws Exception {
    // Security is off, so the users and the password pw need no accounts on the server. JMX is
    // off, and the false argument leaves persistence off.
    server = ActiveMQServers.newActiveMQServer(new ConfigurationImpl().setSecurityEnabled(false)
        .setJMXManagementEnabled(false).addAcceptorConfiguration("in-vm", URL), false);
    server.start();
    txManager = new BitronixMuleTransactionManager();
  }

  @AfterAll
  static void stop() throws Exception {
    // The manager is shut down before the server, the reverse of the start order.
    txManager.shutdown();
    server.stop();
  }

  @AfterEach
  void closePool() {
    // Only a wrapper owns a pool to close.
    if (decorated instanceof BitronixConnectionFactoryWrapper) {
      ((BitronixConnectionFactoryWrapper) decorated).close();
    }
  }

  private ConnectionFactory decorate(ConnectionFactory factory, String user) {
    muleContext.registerObject("txManager", txManager);
    muleContext.inject(decorator);
    decorated = decorator.decorate(factory, new Config("messaging", user, "pw", 30, 1, 2), muleContext);
    return decorated;
  }

  @Test
  void decoratesAnXaFactoryIntoAWrapperWithTheConfig() throws Exception {
    decorate(xaFactory, "ann").createConnection().close();
    BitronixConnectionFactoryWrapper wrapper = (BitronixConnectionFactoryWrapper) decorated;
    // The fixed 30, 1 and 2 of decorate reach the wrapper's getters unchanged.
    assertEquals(List.of(30, 1, 2), List.of(wrapper.getMaxIdleTime(), wrapper.getMinPoolSize(), wrapper.getMaxPoolSize()));
    assertEquals(List.of("ann:pw"), users);
  }

  @Test
  void givesAWrapperTheConfigCredentials() throws Exception {
    ConnectionFactory wrapper = decorate(xaFactory, "ann");
    // Decorating the wrapper again returns the same object, switched to bob. The connection is
    // created only afterwards, so bob:pw must be the only recorded open.
    assertSame(wrapper, decorate(wrapper, "bob"));
    wrapper.createConnection().close();
    assertEquals(List.of("bob:pw"), users);
  }

  @Test
  void leavesOtherFactoriesAndTransactionManagersAlone() {
    // A proxy of the plain ConnectionFactory interface has no XA side, so decorate must return it
    // as it is.
    ConnectionFactory plain = other(ConnectionFactory.class);
    assertSame(plain, decorate(plain, "ann"));
    assertTrue(decorator.appliesTo(xaFactory));
    // Swapping in a proxy manager that answers null to everything makes the decorator stop
    // applying to the same XA factory.
    decorator.setTxManager(other(TransactionManager.class));
    assertFalse(decorator.appliesTo(xaFactory));
  }

  private static <T> T other(Class<T> type) {
    // The handler returns null for every call, which is enough for identity checks. Any method
    // with a primitive return type would throw if it were ever called.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null));
  }

  @Test
  void sendsWithTheTransaction() throws Exception {
    ConnectionFactory factory = decorate(xaFactory, "ann");
    // One and three commit and two rolls back, so the plain consumer reading queue bti gets one
    // and then three.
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
    // Begun before borrowing so the connection's session joins this transaction; the connection
    // and session close before the outcome is decided.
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
}
