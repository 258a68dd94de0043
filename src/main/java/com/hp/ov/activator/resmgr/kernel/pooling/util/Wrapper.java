package com.hp.ov.activator.resmgr.kernel.pooling.util;

/** Unwrapping support, similar to {@link java.sql.Wrapper} */
public interface Wrapper {
  /** @see java.sql.Wrapper */
  <NT> NT unwrap(Class<NT> clazz)
    throws Exception;
}
