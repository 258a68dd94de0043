package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolAlreadyCreatedException extends PoolingException {
	
	private static final long serialVersionUID = -6975135092079498019L;
	
	public static long POOL_ALREADY_CREATED_REASON = 1100;
	public static String DEF_MESSAGE = "Pool Already Created";
	
	/**
	 * Constructs the exception for this reason.
	 */
	public PoolAlreadyCreatedException() {
		super(POOL_ALREADY_CREATED_REASON, DEF_MESSAGE);
	}
	
	/**
	 * Constructs the exception for this reason with this specific message.
	 * @param message
	 */
	public PoolAlreadyCreatedException(String message) {
		super(POOL_ALREADY_CREATED_REASON, message);
	}

	/**
	 * Constructs the exception for this reason.
	 * @param aThrowable
	 */
	public PoolAlreadyCreatedException(Throwable aThrowable) {
		super(POOL_ALREADY_CREATED_REASON, aThrowable);
	}
	/**
	 * Constructs the exception for this reason with this specific message.
	 * @param aText
	 * @param aThrowable
	 */
	public PoolAlreadyCreatedException(String aText, Throwable aThrowable) {
		super(POOL_ALREADY_CREATED_REASON, aText, aThrowable);
	}

}
