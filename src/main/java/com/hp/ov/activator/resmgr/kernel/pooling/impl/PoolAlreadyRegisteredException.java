package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolAlreadyRegisteredException extends PoolingException {
	
	private static final long serialVersionUID = 154900479831941798L;
	
	public static long POOL_ALREADY_REGISTERED_REASON = 1000;
	public static String DEF_MESSAGE = "Pool Already Registered";
	
	/**
	 * Constructs the exception for this reason.
	 */
	public PoolAlreadyRegisteredException() {
		super(POOL_ALREADY_REGISTERED_REASON, DEF_MESSAGE);
	}
	
	/**
	 * Constructs the exception for this reason with this specific message.
	 * @param message
	 */
	public PoolAlreadyRegisteredException(String message) {
		super(POOL_ALREADY_REGISTERED_REASON, message);
	}

	/**
	 * Constructs the exception for this reason.
	 * @param aThrowable
	 */
	public PoolAlreadyRegisteredException(Throwable aThrowable) {
		super(POOL_ALREADY_REGISTERED_REASON, aThrowable);
	}
	/**
	 * Constructs the exception for this reason with this specific message.
	 * @param aText
	 * @param aThrowable
	 */
	public PoolAlreadyRegisteredException(String aText, Throwable aThrowable) {
		super(POOL_ALREADY_REGISTERED_REASON, aText, aThrowable);
	}

}
