/*
 * Minimal Bitronix resource holder that carries only a queue session's XAResource and the bean it
 * belongs to. It has no connection handle, sub-holders or release date, and closing it just moves
 * it to CLOSED.
 */
package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.resource.common.AbstractXAResourceHolder;
import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.XAResourceHolder;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.transaction.xa.XAResource;

public class QueueSessionResourceHolder extends AbstractXAResourceHolder {

  /**
   * Read once from the system property named after this class plus ".ALLOC_RECORD"; when true,
   * each holder records its creating thread's name and stack.
   */
  private static final boolean ALLOC_RECORD =
      Boolean.getBoolean(QueueSessionResourceHolder.class.getName() + ".ALLOC_RECORD");
  private final XAResource xaResource;
  private final ResourceBean resourceBean;
  private final StackTraceElement[] creationStack;
  private final String threadName;

  public QueueSessionResourceHolder(XAResource xaResource, ResourceBean resourceBean) {
    this.xaResource = xaResource;
    this.resourceBean = resourceBean;
    if (ALLOC_RECORD) {
      this.creationStack = Thread.currentThread().getStackTrace();
      this.threadName = Thread.currentThread().getName();
    } else {
      creationStack = null;
      threadName = null;
    }
  }

  @Override
  public XAResource getXAResource() {
    return xaResource;
  }

  @Override
  public ResourceBean getResourceBean() {
    return resourceBean;
  }

  @Override
  public List<XAResourceHolder> getXAResourceHolders() {
    return Collections.emptyList();
  }

  @Override
  public Object getConnectionHandle() throws Exception {
    return null;
  }

  @Override
  public void close() throws Exception {
    // setState notifies the registered state listeners, which is how the producer drops this
    // session.
    this.setState(STATE_CLOSED);
  }

  @Override
  public Date getLastReleaseDate() {
    return null;
  }

}
