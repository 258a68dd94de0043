/*
 * Stores transaction state in a single in-memory map shared by every transaction, ignoring the tid
 * argument so all three methods see the same entries.
 */
package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.resmgr.par.TransactionStateSaver;

import java.util.HashMap;

public class TransactionStateSaverForTestAtomicTask implements TransactionStateSaver {
    private final HashMap map = new HashMap();

    public Object saveTransactionState(Object key, Object value, int tid) {
        // Returns the value previously stored under key, or null if none.
        return map.put(key, value);
    }

    public Object getTransactionState(Object key, int tid) {
        return map.get(key);
    }

    public boolean transactionStateContainsKey(Object key, int tid) {
        return map.containsKey(key);
    }
}
