package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolingException;

public class ManagedFailureException extends PoolingException {

	private static final long serialVersionUID = -9005385440490024996L;

	/**
	 * Constructs the exception for this reason.
	 * @param aThrowable
	 */
	public ManagedFailureException(Throwable aThrowable) {
		super(PoolingException.UNKNOWN_REASON, aThrowable);
	}

}
