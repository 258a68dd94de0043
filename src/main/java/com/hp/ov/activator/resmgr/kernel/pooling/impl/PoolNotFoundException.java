/*
 * Pooling exception for a pool lookup that found nothing. Every constructor passes the fixed
 * reason code POOL_NOT_FOUND_REASON (900) to PoolingException, so handlers can match on that code
 * as well as on the type.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolNotFoundException
    extends PoolingException
{

    private static final long serialVersionUID = -1260887866909464582L;

    public static long POOL_NOT_FOUND_REASON = 900;
    /**
     * Used only by the no-argument constructor; the other constructors carry the caller's message
     * or cause instead.
     */
    public static String DEF_MESSAGE = "Pool Not Found";

    public PoolNotFoundException()
    {
        super(POOL_NOT_FOUND_REASON, DEF_MESSAGE);
    }

    public PoolNotFoundException(String message)
    {
        super(POOL_NOT_FOUND_REASON, message);
    }

    public PoolNotFoundException(Throwable t)
    {
        super(POOL_NOT_FOUND_REASON, t);
    }

    public PoolNotFoundException(String message, Throwable t)
    {
        super(POOL_NOT_FOUND_REASON, message, t);
    }
}
