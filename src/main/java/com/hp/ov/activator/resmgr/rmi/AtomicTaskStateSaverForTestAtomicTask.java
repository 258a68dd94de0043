/*
 * In-memory AtomicTaskStateSaver backed by one HashMap; every method ignores lifetime, so all
 * lifetimes share the same keys.
 */
package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.resmgr.par.AtomicTaskStateSaver;

import java.util.HashMap;

public class AtomicTaskStateSaverForTestAtomicTask implements AtomicTaskStateSaver {
  private final HashMap map = new HashMap();

  @Override
  public Object saveAtomicTaskState(Object key, Object value, int lifetime) {
    // Returns the value previously stored under the key, or null if there was none.
    return map.put(key, value);
  }

  @Override
  public Object getAtomicTaskState(Object key, int lifetime) {
    return map.get(key);
  }

  @Override
  public boolean atomicTaskStateContainsKey(Object key, int lifetime) {
    return map.containsKey(key);
  }
}
