package com.hp.ov.activator.resmgr.exception;

/**
 * Thrown to indicate a connectivity problem, for example when no connection
 * can be obtained from the database module.
 */
public class RMConnectivityException extends Exception
{

	/**
	 * Constructor for RMConnectivityException.
	 */
	public RMConnectivityException ()
	{
	}

	public RMConnectivityException (String message)
	{
		super (message);
	}

	public RMConnectivityException (String message, Throwable cause)
	{
		super (message, cause);
	}

	public RMConnectivityException (Throwable cause)
	{
		super (cause);
	}

}
