/*
 * Five log levels, error, warning, info, debug and debug2, each taking one message.
 */
package com.hp.ov.activator.resmgr.par;

public interface PARLogger {
  public void logWarning(String msg);

  public void logInfo(String msg);

  public void logError(String msg);

  public void logDebug(String msg);

  public void logDebug2(String msg);
}
