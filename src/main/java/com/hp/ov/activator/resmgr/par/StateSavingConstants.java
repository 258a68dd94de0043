package com.hp.ov.activator.resmgr.par;

/** Lifetimes of the state saved by the state savers. */

public interface StateSavingConstants {

  public static final int PERSISTENT = 0;
  public static final int TRANSIENT = 1;  

}
