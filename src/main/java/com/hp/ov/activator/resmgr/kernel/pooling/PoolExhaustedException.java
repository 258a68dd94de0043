/*
 * Signals that a pool is exhausted. Each constructor passes reason code 200 to PoolingException,
 * with the default message, a custom message, a cause, or a message and cause.
 */
package com.hp.ov.activator.resmgr.kernel.pooling;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolExhaustedException extends PoolingException {
	private static final long serialVersionUID = -1104335440436809039L;

	/**
	 * Shared by all four constructors, so handlers can tell this case from a closed pool, which
	 * uses 100.
	 */
	public static long EXHAUSTED_POOL_REASON = 200;

	/**
	 * Used only by the no-argument constructor.
	 */
	public static String DEF_MESSAGE = "Pool Exhausted";

	public PoolExhaustedException() {
		super(PoolExhaustedException.EXHAUSTED_POOL_REASON,
				PoolExhaustedException.DEF_MESSAGE);
	}

	public PoolExhaustedException(String customMessage) {
		super(PoolExhaustedException.EXHAUSTED_POOL_REASON, customMessage);
	}

	public PoolExhaustedException(Throwable ex) {
		super(PoolExhaustedException.EXHAUSTED_POOL_REASON, ex);
	}

	public PoolExhaustedException(String customMessage, Throwable ex) {
		super(PoolExhaustedException.EXHAUSTED_POOL_REASON, customMessage, ex);
	}
}
