/*
 * A single no-argument signal, setDoneRequested, returning nothing.
 */
package com.hp.ov.activator.resmgr.par;

public interface DoneRequestor {
  public void setDoneRequested();
}
