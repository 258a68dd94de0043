/*
 * Defines the contract for a pool that lends Connection objects. Callers take one with borrow and
 * hand it back with release; stop, kill, suspend and resume drive the pool's lifecycle, and the
 * configuration and status descriptors expose its settings and state.
 */
package com.hp.ov.activator.resmgr.kernel.pooling;

import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolStatusDescriptor;
import com.hp.ov.activator.resmgr.pooling.Connection;

public interface Pool {
	/**
	 * Fails with PoolExhaustedException or PoolClosedException and declares InterruptedException,
	 * so implementations may wait for a free connection.
	 */
	public Connection borrow() throws PoolExhaustedException, PoolClosedException, InterruptedException;

	public void release(Connection connection);

	public void stop();

	public void kill();

	public void suspend(Object userData) throws PoolClosedException;

	public void suspend() throws PoolClosedException;

	public void resume(Object userData) throws PoolClosedException;

	public void resume() throws PoolClosedException;

	public void setConfiguration(PoolConfigurationDescriptor configuration) throws PoolIllegalConfigurationChangeException,
			PoolInvalidConfigurationException;

	public PoolConfigurationDescriptor getConfiguration();

	public PoolStatusDescriptor getPoolStatus();

	/**
	 * Because the interface declares this public, every implementing class must override
	 * Object.finalize with public access, and may throw only PoolingException.
	 */
	public void finalize() throws PoolingException;
}
