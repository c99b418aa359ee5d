/*
 * Adapts the Bitronix pooling base class to jakarta.jms. The base calls openConnection,
 * openXaSession and getXAResource to build its XA connections and sessions from the factory given
 * to setConnectionFactory. createConnection hands out a handle borrowed from that pool. The setter
 * must run before the pool opens a connection, since openConnection reads the factory. Every
 * JMSContext form throws.
 */
package com.garletia.mule.runtime.bti.internal.messaging;

import com.garletia.mule.runtime.bti.internal.jms.AbstractBitronixConnectionFactoryWrapper;

import jakarta.jms.Connection;
import jakarta.jms.JMSContext;
import jakarta.jms.JMSException;
import jakarta.jms.Session;
import jakarta.jms.XAConnection;
import jakarta.jms.XAConnectionFactory;
import jakarta.jms.XASession;

import javax.transaction.xa.XAResource;

/**
 * The jakarta.jms connection factory that the decorator builds over a bare XAConnectionFactory. Its connections come
 * from the Bitronix pool of {@link AbstractBitronixConnectionFactoryWrapper}; JMSContexts are not supported.
 */
public class BitronixConnectionFactoryWrapper extends AbstractBitronixConnectionFactoryWrapper<XAConnection, XASession, JMSException>
    implements XAConnectionFactoryWrapper {

  private static final long serialVersionUID = 1;

  /**
   * Transient, so a deserialized wrapper has no factory until setConnectionFactory is called
   * again.
   */
  private transient XAConnectionFactory connectionFactory;

  public BitronixConnectionFactoryWrapper() {
    super(Connection.class, Session.class);
  }

  public void setConnectionFactory(XAConnectionFactory connectionFactory) {
    this.connectionFactory = connectionFactory;
  }

  @Override
  public Connection createConnection() throws JMSException {
    return (Connection) getConnectionHandle();
  }

  /**
   * The pool opens its connections with the configured credentials, not with these.
   */
  @Override
  public Connection createConnection(String username, String password) throws JMSException {
    return createConnection();
  }

  @Override
  public JMSContext createContext() {
    throw new UnsupportedOperationException("JMSContext not supported.");
  }

  @Override
  public JMSContext createContext(String userName, String password) {
    // Each overload delegates to the no-argument form and so throws the same
    // UnsupportedOperationException.
    return createContext();
  }

  @Override
  public JMSContext createContext(String userName, String password, int sessionMode) {
    return createContext();
  }

  @Override
  public JMSContext createContext(int sessionMode) {
    return createContext();
  }

  @Override
  protected XAConnection openConnection(String username, String password) throws JMSException {
    // Uses whatever credentials the pool passes; with no factory set this throws
    // NullPointerException.
    return connectionFactory.createXAConnection(username, password);
  }

  @Override
  protected XASession openXaSession(XAConnection connection) throws JMSException {
    return connection.createXASession();
  }

  @Override
  protected XAResource getXAResource(XASession session) {
    return session.getXAResource();
  }

  @Override
  protected JMSException jmsException(Exception cause) {
    // The message is the cause's toString, and the cause is kept both as the JMS linked exception
    // and as the standard cause; initCause succeeds because the exception was built with a message
    // only.
    JMSException exception = new JMSException(cause.toString());
    exception.setLinkedException(cause);
    exception.initCause(cause);
    return exception;
  }
}
