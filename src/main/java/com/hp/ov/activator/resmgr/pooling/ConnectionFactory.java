package com.hp.ov.activator.resmgr.pooling;

import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.resmgr.par.PARContext;

/** Factory to create a get/put connection instances */
public interface ConnectionFactory {
  /** Initializes the factory for the given pool */
  void init(PARContext context, String poolName)
    throws PoolingException;

  /** Creates some connection */
  Connection create()
    throws PoolingException, InterruptedException;
}
