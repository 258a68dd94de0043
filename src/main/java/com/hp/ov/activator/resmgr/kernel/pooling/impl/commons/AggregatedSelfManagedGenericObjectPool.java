/*
 * Extends the self-managed pool so that each object it expropriates is also removed from the
 * borrow tracking of a shared AggregationObjectPool. It also keeps its own reference to the
 * factory so the factory can be read back.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl.commons;

import com.hp.ov.activator.log.SimpleLogger;

import org.apache.commons.pool.PoolableObjectFactory;

public class AggregatedSelfManagedGenericObjectPool
	extends SelfManagedGenericObjectPool
{
	private AggregationObjectPool aggregation;

	private PoolableObjectFactory factory;

	public AggregatedSelfManagedGenericObjectPool(SimpleLogger logger,
			PoolableObjectFactory factory,
			SelfManagedGenericObjectPool.Config config,
			AggregationObjectPool aggregation)
	{
		super(logger, factory, config);

		if (aggregation == null)
			throw new NullPointerException("AggregatedSelfManagedGenericObjectPool.init: aggregation");

		this.aggregation = aggregation;
		this.factory = factory;
	}

	@Override
	protected Object expropriateFirst()
	{
		Object object = super.expropriateFirst();

		if (object != null)
		{
			// Only a non-null result is untracked; when the parent finds nothing to expropriate,
			// the aggregation is left alone.
			this.aggregation.removeBorrowTrack(object);
		}

		return object;
	}

	@Override
	@Deprecated
	public void setFactory(PoolableObjectFactory factory)
		throws IllegalStateException
	{
		super.setFactory(factory);
		// The field is updated only after the parent accepts the new factory, so a rejected change
		// leaves getFactory unchanged.
		this.factory = factory;
	}

	public PoolableObjectFactory getFactory()
	{
		return this.factory;
	}
}
