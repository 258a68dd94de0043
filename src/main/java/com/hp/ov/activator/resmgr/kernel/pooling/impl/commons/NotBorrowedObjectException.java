/*
 * Subclass of IllegalStateException whose constructors only forward to the parent, so callers can
 * catch this case apart from other illegal states.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl.commons;

public class NotBorrowedObjectException
	extends IllegalStateException
{
	private static final long serialVersionUID = -4817139241923558295L;

	public NotBorrowedObjectException()
	{
	}

	public NotBorrowedObjectException(String s, Throwable cause)
	{
		super(s, cause);
	}

	public NotBorrowedObjectException(String s)
	{
		super(s);
	}

	public NotBorrowedObjectException(Throwable cause)
	{
		super(cause);
	}
}
