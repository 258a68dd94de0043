package com.hp.ov.activator.resmgr.exception;

/**
 * Base exception of the resource manager.
 */
public class RMException extends Exception
{

	public RMException ()
	{
		super ();
	}

	/**
	 * RMException constructor with error message.
	 *
	 * @param msg the error message
	 */
	public RMException (String msg)
	{
		super (msg);
	}
	
	public RMException (String msg, Throwable cause)
	{
		super (msg, cause);
	}

	public RMException (Throwable cause)
	{
		super (cause);
	}
}
