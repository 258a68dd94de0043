/*
 * Keyed atomic-task state store; save, get and contains-key each carry an int lifetime, with
 * constants from StateSavingConstants.
 */
package com.hp.ov.activator.resmgr.par;

public interface AtomicTaskStateSaver extends StateSavingConstants {
  public Object saveAtomicTaskState(Object key, Object value, int lifetime);
  public Object getAtomicTaskState(Object key, int lifetime);
  public boolean atomicTaskStateContainsKey(Object key, int lifetime);
}
