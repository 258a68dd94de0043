/*
 * Pooling exception for a pool that was not created. Every constructor passes the fixed reason
 * code POOL_NOT_CREATED_REASON (1200) to PoolingException, so handlers can recognise this failure
 * by its code as well as by its type.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolNotCreatedException
    extends PoolingException
{

    private static final long serialVersionUID = 771988175081905115L;

    public static long POOL_NOT_CREATED_REASON = 1200;
    /**
     * Used only by the no-argument constructor; the other constructors carry the caller's message
     * or cause instead.
     */
    public static String DEF_MESSAGE = "Pool Not Created";

    public PoolNotCreatedException()
    {
        super(POOL_NOT_CREATED_REASON, DEF_MESSAGE);
    }

    public PoolNotCreatedException(String message)
    {
        super(POOL_NOT_CREATED_REASON, message);
    }

    public PoolNotCreatedException(Throwable t)
    {
        super(POOL_NOT_CREATED_REASON, t);
    }

    public PoolNotCreatedException(String message, Throwable t)
    {
        super(POOL_NOT_CREATED_REASON, message, t);
    }
}
