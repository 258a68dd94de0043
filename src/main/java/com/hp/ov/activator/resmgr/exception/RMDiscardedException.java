package com.hp.ov.activator.resmgr.exception;

/**
 * This class is used to signal the user that the operation was discarded by the ResMgr.
 */
public class RMDiscardedException extends RMException
{
	static final private long serialVersionUID = 2929093781076160580L;

	/**
	 * Constructs a <code>RMDiscardedException</code> with no detail message.
	 */
	public RMDiscardedException ()
	{
	}

	/**
	 * Constructs a <code>RMDiscardedException</code> with the specified
	 * detail message.
	 *
	 * @param s the detail message.
	 */
	public RMDiscardedException (String s)
	{
		super (s);
	}

	/**
	 * Constructs a <code>RMDiscardedException</code> with the specified
	 * detail message and nested exception.
	 *
	 * @param s the detail message.
	 * @param ex the nested exception.
	 */
	public RMDiscardedException (String s, Throwable ex)
	{
		super (s, ex);
	}

	/**
	 * Constructs a <code>RMDiscardedException</code> with the specified nested exception.
	 *
	 * @param ex the nested exception.
	 */
	public RMDiscardedException (Throwable ex)
	{
		super (ex);
	}
}
