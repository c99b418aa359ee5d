/*
 * Extends javax.jms ConnectionFactory with no added methods, acting as a marker type.
 */
package com.garletia.mule.runtime.bti.internal.jms;

import javax.jms.ConnectionFactory;

public interface XAConnectionFactoryWrapper extends ConnectionFactory {
}
