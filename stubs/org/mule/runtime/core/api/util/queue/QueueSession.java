// Stand-in for the host runtime: a session over the queues of a queue manager, transactional locally or as an XA resource.
package org.mule.runtime.core.api.util.queue;

import javax.transaction.xa.XAResource;

import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;

public interface QueueSession extends XAResource {

  Queue getQueue(String name);

  void begin() throws ResourceManagerException;

  void commit() throws ResourceManagerException;

  void rollback() throws ResourceManagerException;
}
