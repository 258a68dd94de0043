package com.hp.ov.activator.resmgr.pooling;

import com.hp.ov.activator.pooling.PoolingException;

/**
 * The <em>generic</em> connection interface to be used for pooling. <em>Specific</em> methods to
 * be called are accessed via unwrapping, with the usual risk of nullable <em>wrapped</em> object,
 * this means that plug-in must check the availability of the specific object instance by itself.
 */
public interface Connection {

  /** Releases all resources of this connection (not necessarily the underlying resources for it) */
  public void destroyCleanly()
    throws PoolingException, InterruptedException;

  /** Checks that the resource (connection resource) is alive, OK. */
  public void verify()
    throws PoolingException, InterruptedException;

  /** Hard close, recover or not the underlying connection resources */
  public void destroyForcefully();

  /** @see java.sql.Wrapper */
  <T> T unwrap(Class<T> clazz)
    throws PoolingException;
}
