package com.hp.ov.activator.resmgr.exception;

/**
 * Thrown when the resource selector does not find a valid lock-instance of a specific lock-type.
 */
public class RMLockNotFoundException extends Exception
{

	/**
	 * Constructor for RMLockNotFoundException.
	 */
	public RMLockNotFoundException ()
	{
	}

	public RMLockNotFoundException (String message)
	{
		super (message);
	}

	public RMLockNotFoundException (String message, Throwable cause)
	{
		super (message, cause);
	}

	public RMLockNotFoundException (Throwable cause)
	{
		super (cause);
	}

}
