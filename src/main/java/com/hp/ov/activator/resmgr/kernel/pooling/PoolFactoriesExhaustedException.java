/*
 * Reports that pool factories are exhausted. All four constructors forward reason code 500 to
 * PoolingException, paired with the default message, a caller's message, a cause, or both.
 */
package com.hp.ov.activator.resmgr.kernel.pooling;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolFactoriesExhaustedException extends PoolingException {
	private static final long serialVersionUID = -4165785950038478843L;

	/**
	 * Code 500 differs from the factory-failure code 600, so handlers can tell exhausted factories
	 * apart from a failing one.
	 */
	public static long EXHAUSTED_POOL_FACTORIES_REASON = 500;

	/**
	 * Only the no-argument constructor uses this text.
	 */
	public static String DEF_MESSAGE = "Pool Factories Exhausted";

	public PoolFactoriesExhaustedException() {
		super(PoolFactoriesExhaustedException.EXHAUSTED_POOL_FACTORIES_REASON,
				PoolFactoriesExhaustedException.DEF_MESSAGE);
	}

	public PoolFactoriesExhaustedException(String customMessage) {
		super(PoolFactoriesExhaustedException.EXHAUSTED_POOL_FACTORIES_REASON, customMessage);
	}

	public PoolFactoriesExhaustedException(Throwable ex) {
		super(PoolFactoriesExhaustedException.EXHAUSTED_POOL_FACTORIES_REASON, ex);
	}

	public PoolFactoriesExhaustedException(String customMessage, Throwable ex) {
		super(PoolFactoriesExhaustedException.EXHAUSTED_POOL_FACTORIES_REASON, customMessage, ex);
	}
}
