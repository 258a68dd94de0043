/*
 * Reports a configuration change the pool refuses, of the kind Pool.setConfiguration declares.
 * Each constructor supplies reason code 300 to PoolingException with the default message, a custom
 * message, a cause, or both.
 */
package com.hp.ov.activator.resmgr.kernel.pooling;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolIllegalConfigurationChangeException extends PoolingException {
	private static final long serialVersionUID = 1950520923249156516L;

	/**
	 * Code 300, distinct from the closed (100), exhausted (200), factories-exhausted (500) and
	 * factory-failure (600) codes.
	 */
	public static long ILLEGAL_POOL_CONF_CHANGE_REASON = 300;

	public static String DEF_MESSAGE = "Pool Illegal Configuration Change";

	public PoolIllegalConfigurationChangeException() {
		super(
				PoolIllegalConfigurationChangeException.ILLEGAL_POOL_CONF_CHANGE_REASON,
				PoolIllegalConfigurationChangeException.DEF_MESSAGE);
	}

	public PoolIllegalConfigurationChangeException(String customMessage) {
		super(PoolIllegalConfigurationChangeException.ILLEGAL_POOL_CONF_CHANGE_REASON, customMessage);
	}

	/**
	 * Wraps an underlying cause but still tags it with 300, so callers can classify it by reason
	 * code without inspecting the cause.
	 */
	public PoolIllegalConfigurationChangeException(Throwable ex) {
		super(PoolIllegalConfigurationChangeException.ILLEGAL_POOL_CONF_CHANGE_REASON, ex);
	}

	public PoolIllegalConfigurationChangeException(String customMessage, Throwable ex) {
		super(PoolIllegalConfigurationChangeException.ILLEGAL_POOL_CONF_CHANGE_REASON, customMessage, ex);
	}
}
