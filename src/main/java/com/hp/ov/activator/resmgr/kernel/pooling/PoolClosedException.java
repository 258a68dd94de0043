/*
 * Signals a closed pool. Every constructor passes reason code 100 to PoolingException, along with
 * the default text, a custom message, a cause, or both.
 */
package com.hp.ov.activator.resmgr.kernel.pooling;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolClosedException extends PoolingException {
	private static final long serialVersionUID = -8339011417759504639L;

	/**
	 * Reason code handed to PoolingException by each constructor: 100 here, against 200 for an
	 * exhausted pool.
	 */
	public static long CLOSED_POOL_REASON = 100;

	/**
	 * Text used only by the no-argument constructor.
	 */
	public static String DEF_MESSAGE = "Pool Closed";

	public PoolClosedException() {
		super(PoolClosedException.CLOSED_POOL_REASON, PoolClosedException.DEF_MESSAGE);
	}

	public PoolClosedException(String customMessage) {
		super(PoolClosedException.CLOSED_POOL_REASON, customMessage);
	}

	public PoolClosedException(Throwable ex) {
		super(PoolClosedException.CLOSED_POOL_REASON, ex);
	}

	public PoolClosedException(String customMessage, Throwable ex) {
		super(PoolClosedException.CLOSED_POOL_REASON, customMessage, ex);
	}
}
