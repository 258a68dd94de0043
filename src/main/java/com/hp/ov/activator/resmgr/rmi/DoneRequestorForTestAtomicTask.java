/*
 * DoneRequestor whose setDoneRequested ignores the call and keeps no state.
 */
package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.resmgr.par.DoneRequestor;

public class DoneRequestorForTestAtomicTask implements DoneRequestor {
  @Override
  public void setDoneRequested() {
    // do nothing
  }
}
