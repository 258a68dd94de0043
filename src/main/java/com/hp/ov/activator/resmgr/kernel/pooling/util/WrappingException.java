/*
 * Checked exception that hands a message, a cause, both or neither straight to Exception, with no
 * state of its own.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.util;

public class WrappingException
  extends Exception {

  /** Instances initialization */
  public WrappingException() {
    super();
  }

  /** Instances initialization */
  public WrappingException(String message, Throwable cause) {
    super(message, cause);
  }

  /** Instances initialization */
  public WrappingException(String message) {
    super(message);
  }

  /** Instances initialization */
  public WrappingException(Throwable cause) {
    super(cause);
  }

  /**
   * Fixed serialization version, so serialized forms stay matched while the class is unchanged.
   */
  private static final long  serialVersionUID = -1470702844032945565L;
}
