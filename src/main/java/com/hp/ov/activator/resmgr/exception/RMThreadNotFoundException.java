package com.hp.ov.activator.resmgr.exception;

/**
 * Thrown when a job handler is not found in the list of Job handlers.
 */
public class RMThreadNotFoundException extends Exception
{

	/**
	 * Constructor for RMThreadNotFoundException.
	 */
	public RMThreadNotFoundException ()
	{
	}

	public RMThreadNotFoundException (String message)
	{
		super (message);
	}

	public RMThreadNotFoundException (String message, Throwable cause)
	{
		super (message, cause);
	}

	public RMThreadNotFoundException (Throwable cause)
	{
		super (cause);
	}

}
