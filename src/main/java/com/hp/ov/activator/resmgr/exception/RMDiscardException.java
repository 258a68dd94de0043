package com.hp.ov.activator.resmgr.exception;

/**
 * Thrown to signal that the current request should be discarded.
 */
public class RMDiscardException extends RMException
{
	/**
	 * Constructs a <code>RMDiscardException</code> with no detail message.
	 */
	public RMDiscardException ()
	{
	}

	/**
	 * Constructs a <code>RMDiscardException</code> with the specified
	 * detail message.
	 *
	 * @param s the detail message.
	 */
	public RMDiscardException (String s)
	{
		super (s);
	}

	/**
	 * Constructs a <code>RMDiscardException</code> with the specified
	 * detail message and nested exception.
	 *
	 * @param s the detail message.
	 * @param ex the nested exception.
	 */
	public RMDiscardException (String s, Throwable ex)
	{
		super (s, ex);
	}

	/**
	 * Constructs a <code>RMDiscardException</code> with the specified nested exception.
	 *
	 * @param ex the nested exception.
	 */
	public RMDiscardException (Throwable ex)
	{
		super (ex);
	}
}
