/*
 * Keyed transaction state store that mirrors AtomicTaskStateSaver: save, get and contains-key each
 * take a lifetime.
 */
package com.hp.ov.activator.resmgr.par;

public interface TransactionStateSaver extends StateSavingConstants {
  public Object saveTransactionState(Object key, Object value, int lifetime);
  public Object getTransactionState(Object key, int lifetime);
  public boolean transactionStateContainsKey(Object key, int lifetime);
}
