/*
 * Pooling exception for a pool that is running. Each constructor passes the fixed reason code
 * RUNNING_POOL_REASON (800) to PoolingException, so handlers can match on that code as well as on
 * the type.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolRunningException
    extends PoolingException
{

    private static final long serialVersionUID = -9088100365848246767L;

    public static long RUNNING_POOL_REASON = 800;
    /**
     * Used only by the no-argument constructor; the others carry the caller's message or cause.
     */
    public static String DEF_MESSAGE = "Pool Running";

    public PoolRunningException()
    {
        super(RUNNING_POOL_REASON, DEF_MESSAGE);
    }

    public PoolRunningException(String message)
    {
        super(RUNNING_POOL_REASON, message);
    }

    public PoolRunningException(Throwable t)
    {
        super(RUNNING_POOL_REASON, t);
    }

    public PoolRunningException(String message, Throwable t)
    {
        super(RUNNING_POOL_REASON, message, t);
    }
}
