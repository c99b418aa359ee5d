/*
 * Adds no methods to jakarta.jms ConnectionFactory; it serves purely as a marker type.
 */
package com.garletia.mule.runtime.bti.internal.messaging;

import jakarta.jms.ConnectionFactory;

public interface XAConnectionFactoryWrapper extends ConnectionFactory {
}
