package com.hp.ov.activator.resmgr.exception;

/**
 * Thrown when the lock request should be set in
 * suspend state due to some temporary condition such as the lack of lock quantity.
 */
public class RMSuspendedException extends Exception
{

	/**
	 * Constructor for RMSuspendedException.
	 */
	public RMSuspendedException ()
	{
		super ();
	}

	public RMSuspendedException (String message)
	{
		super (message);
	}

	public RMSuspendedException (String message, Throwable cause)
	{
		super (message, cause);
	}

	public RMSuspendedException (Throwable cause)
	{
		super (cause);
	}

}
