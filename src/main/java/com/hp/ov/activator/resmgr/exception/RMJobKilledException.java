/*
 * Exception type derived from RMException whose four constructors pass an optional message and
 * cause straight to the superclass.
 */
package com.hp.ov.activator.resmgr.exception;

public class RMJobKilledException extends RMException
{

	/**
	 * Constructor for RMJobKilledException.
	 */
	public RMJobKilledException ()
	{
		super ();
	}

	public RMJobKilledException (String message)
	{
		super (message);
	}

	public RMJobKilledException (String message, Throwable cause)
	{
		super (message, cause);
	}

	public RMJobKilledException (Throwable cause)
	{
		super (cause);
	}

}
