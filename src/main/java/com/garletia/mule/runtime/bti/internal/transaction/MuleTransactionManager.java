package com.garletia.mule.runtime.bti.internal.transaction;

import jakarta.transaction.TransactionManager;

import org.mule.api.annotation.NoImplement;

/**
 * Marker interface for a transaction manager provided by Mule
 *
 */
@NoImplement
public interface MuleTransactionManager extends TransactionManager {
}
