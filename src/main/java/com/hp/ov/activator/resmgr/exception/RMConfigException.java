package com.hp.ov.activator.resmgr.exception;

/**
 * Thrown when the configuration of any of the entities is not valid.
 */
public class RMConfigException extends Exception
{

	/**
	 * Constructor for RMConfigException.
	 */
	public RMConfigException ()
	{
	}

	public RMConfigException (String message)
	{
		super (message);
	}

	public RMConfigException (String message, Throwable cause)
	{
		super (message, cause);
	}

	public RMConfigException (Throwable cause)
	{
		super (cause);
	}

}
