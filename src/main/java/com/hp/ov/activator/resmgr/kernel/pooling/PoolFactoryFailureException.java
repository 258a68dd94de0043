/*
 * Reports a pool factory failure. Every constructor hands reason code 600 to PoolingException with
 * the default message, a custom message, a cause, or a message and cause.
 */
package com.hp.ov.activator.resmgr.kernel.pooling;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolFactoryFailureException extends PoolingException {
	private static final long serialVersionUID = 4584749379786018539L;

	/**
	 * Read by each constructor when the exception is built, so every instance carries 600 as its
	 * reason.
	 */
	public static long POOL_FACTORY_FAILURE_REASON = 600;

	/**
	 * Supplied only by the no-argument constructor.
	 */
	public static String DEF_MESSAGE = "Pool Factories Failure";

	public PoolFactoryFailureException() {
		super(PoolFactoryFailureException.POOL_FACTORY_FAILURE_REASON,
				PoolFactoryFailureException.DEF_MESSAGE);
	}

	public PoolFactoryFailureException(String customMessage) {
		super(PoolFactoryFailureException.POOL_FACTORY_FAILURE_REASON, customMessage);
	}

	public PoolFactoryFailureException(Throwable ex) {
		super(PoolFactoryFailureException.POOL_FACTORY_FAILURE_REASON, ex);
	}

	public PoolFactoryFailureException(String customMessage, Throwable ex) {
		super(PoolFactoryFailureException.POOL_FACTORY_FAILURE_REASON, customMessage, ex);
	}
}
