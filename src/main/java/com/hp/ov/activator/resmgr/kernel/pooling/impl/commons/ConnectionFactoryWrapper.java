/*
 * Adapts a ConnectionFactory to the commons-pool PoolableObjectFactory contract. Creation goes to
 * the wrapped factory, and validation and destruction go to the Connection itself, while
 * activation and passivation do nothing.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl.commons;

import com.hp.ov.activator.resmgr.pooling.Connection;
import com.hp.ov.activator.resmgr.pooling.ConnectionFactory;

import org.apache.commons.pool.PoolableObjectFactory;

public class ConnectionFactoryWrapper
	implements PoolableObjectFactory
{
	private ConnectionFactory wrapped;

	public ConnectionFactoryWrapper(ConnectionFactory factory)
	{
		setWrapped(factory);
	}

	public ConnectionFactory getWrapped()
	{
		return wrapped;
	}

	public void setWrapped(ConnectionFactory wrapped)
	{
		// Rejects null so that makeObject never dereferences a missing factory.
		if (wrapped == null)
			throw new NullPointerException("ConnectionFactoryWrapper.setWrapped: wrapped");
			
		this.wrapped = wrapped;
	}

	@Override
	public Object makeObject()
		throws Exception
	{
		return getWrapped().create();
	}

	@Override
	public boolean validateObject(Object obj)
	{
		// Any Throwable counts as invalid rather than propagating, including errors from verify
		// and a ClassCastException for a non-Connection object.
		try
		{
			((Connection)obj).verify();
		}
		catch (Throwable e)
		{
			return false;
		}

		return true;
	}

	@Override
	public void destroyObject(Object obj)
		throws Exception
	{
		((Connection)obj).destroyCleanly();
	}

	/**
	 * There is no per-borrow state to reset, so both hooks are empty.
	 */
	@Override
	public void passivateObject(Object obj) throws Exception { }

	@Override
	public void activateObject(Object obj) throws Exception { }
}
