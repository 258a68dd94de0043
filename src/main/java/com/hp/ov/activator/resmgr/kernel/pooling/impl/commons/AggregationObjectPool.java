/*
 * Presents several object pools as one ObjectPool, handing out objects from whichever registered
 * pool comes next in a weight order. Pools are registered under a caller-chosen id with a weight.
 * The lowest-weight pool is tried first and is then pushed back by taking the current time as its
 * new weight, which rotates through the pools; a pool whose call fails is pushed to the current
 * time plus a failure offset. Each borrowed object is recorded against the pool that lent it, so
 * returns and invalidations go back to that same pool, and a pool cannot be removed while it still
 * has objects out. All bookkeeping maps are guarded by the monitor of the weight map, and most
 * calls into the member pools are made outside that lock.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl.commons;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;
import com.hp.ov.activator.resmgr.kernel.pooling.util.WrapperImpl;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;

public class AggregationObjectPool
	implements ObjectPool
{
	/**
	 * Member-pool contract: an ObjectPool that the aggregation can flag as closed before it closes
	 * it.
	 */
	public static interface AggregatedObjectPool
		extends ObjectPool
	{
		void setClosed();
	}

	/**
	 * Forwards every ObjectPool call unchanged to the wrapped pool and adds only the closed flag;
	 * the flag is recorded here, but none of the forwarding methods consult it.
	 */
	public static class AggregatedObjectPoolImpl<P extends ObjectPool>
		extends WrapperImpl<P>
		implements AggregatedObjectPool
	{
		/**
		 * Volatile so that a flag set by close() while holding the aggregation's lock is seen by
		 * threads calling isClosed without that lock.
		 */
		private volatile boolean closed = false;

		public AggregatedObjectPoolImpl(P pool)
		{
			super(pool);
		}

		public boolean isClosed()
		{
			return this.closed;
		}

		@Override
		public void setClosed()
		{
			this.closed = true;
		}

		@Override
		public void addObject()
			throws Exception, IllegalStateException, UnsupportedOperationException
		{
			getWrapped().addObject();
		}

		@Override
		public Object borrowObject()
			throws Exception, NoSuchElementException, IllegalStateException
		{
			return getWrapped().borrowObject();
		}

		@Override
		public void clear()
			throws Exception, UnsupportedOperationException
		{
			getWrapped().clear();
		}

		@Override
		public void close()
			throws Exception
		{
			getWrapped().close();
		}

		@Override
		public int getNumActive()
			throws UnsupportedOperationException
		{
			return getWrapped().getNumActive();
		}

		@Override
		public int getNumIdle()
			throws UnsupportedOperationException
		{
			return getWrapped().getNumIdle();
		}

		@Override
		public void invalidateObject(Object obj)
			throws Exception
		{
			getWrapped().invalidateObject(obj);
		}

		@Override
		public void returnObject(Object obj)
			throws Exception
		{
			getWrapped().returnObject(obj);
		}

		@Override
		@Deprecated
		public void setFactory(PoolableObjectFactory factory)
			throws IllegalStateException, UnsupportedOperationException
		{
			getWrapped().setFactory(factory);
		}
	}

	/**
	 * Factory that keeps the concrete type P of the wrapped pool in the result.
	 */
	public static <P extends ObjectPool> AggregatedObjectPoolImpl<P> wrap(P pool)
	{
		return new AggregatedObjectPoolImpl<P>(pool);
	}

	private SimpleLogger logger;

	/**
	 * Attribute sets the behaviour when providers in the aggregation run out of objects while
	 * borrowing one. If this attribute is true, borrowing fails once every provider has been
	 * polled without providing an object.
	 */
	boolean desistBorrowOnProviderRunOut = true;

	/**
	 * Attribute sets the behaviour when a {@link #borrowObject()} call is
	 * interrupted. If the attribute is true, the behaviour will be to stop the borrowing.
	 */
	boolean desistBorrowOnInterruption = true;

	/**
	 * Attribute sets the offset which will be added to the current time to mark a provider
	 * as likely to fail.
	 */
	private long poolsFailureOffset;

	/**
	 * Pools ordered by weight, where the lowest key is the next pool to use. Its monitor guards
	 * this map and the other four bookkeeping maps, and every update to them happens inside
	 * synchronized (weightsToPools).
	 */
	private NavigableMap<Long, AggregatedObjectPool> weightsToPools =
		new TreeMap<Long, AggregatedObjectPool>();

	/* Internal end-state inferral: containsKey(pool) <=> has weight */
	private Map<AggregatedObjectPool, Long> poolsToWeights =
		new HashMap<AggregatedObjectPool, Long>();

	/**
	 * The pool that lent each currently borrowed object, keyed by the object itself, so the pooled
	 * objects' equals and hashCode decide the lookup.
	 */
	private Map<Object, AggregatedObjectPool> borrowTracks =
		new HashMap<Object, AggregatedObjectPool>();

	/**
	 * Outstanding borrow count per registered pool. It is created at 0 when a pool is first put,
	 * and removePool refuses any pool whose count is not 0.
	 */
	private Map<AggregatedObjectPool, Integer> borrowCounts =
		new HashMap<AggregatedObjectPool, Integer>();

	public AggregationObjectPool(SimpleLogger logger,
		boolean desistBorrowOnProviderRunOut, boolean desistBorrowOnInterruption)
	{
		if (logger == null)
			throw new NullPointerException("AggregationObjectPool.AggregationObjectPool: logger");

		this.logger = logger;

		this.desistBorrowOnProviderRunOut = desistBorrowOnProviderRunOut;

		this.desistBorrowOnInterruption = desistBorrowOnInterruption;
	}

	/**
	 * Moves a pool to a new weight, or inserts it with a zero borrow count if it had no weight.
	 * Keys must be unique, so a taken weight is probed upward one at a time: putting at 100 when
	 * 100 and 101 are taken stores the pool at 102. Callers already hold the lock, and the nested
	 * synchronized is reentrant.
	 */
	private void putPool(AggregatedObjectPool pool, long weight)
		throws NullPointerException
	{
		if (pool == null)
			throw new NullPointerException("AggregationObjectPool.putPool: pool");

		synchronized (this.weightsToPools)
		{
			// Removing the old entry first lets the pool reuse its own former weight instead of
			// probing past it.
			Long previousWeight = this.poolsToWeights.remove(pool);

			if (previousWeight != null)
			{
				this.weightsToPools.remove(previousWeight);
			}
			else
			{
				this.borrowCounts.put(pool, 0);
			}

			while (this.weightsToPools.containsKey(weight))
			{
				weight++;
			}

			this.weightsToPools.put(weight, pool);
			this.poolsToWeights.put(pool, weight);
		}
	}

	/**
	 * Records obj as lent by pool and increments that pool's count. The pool must already have a
	 * count entry, or unboxing the null count throws NullPointerException.
	 */
	protected void addBorrowTrack(Object obj, AggregatedObjectPool pool)
		throws IllegalStateException, NullPointerException
	{
		if (obj == null)
			throw new NullPointerException("AggregationObjectPool.addBorrowTrack: obj");

		if (pool == null)
			throw new NullPointerException("AggregationObjectPool.addBorrowTrack: pool");

		synchronized (this.weightsToPools)
		{
			this.borrowTracks.put(obj, pool);
			this.borrowCounts.put(pool, this.borrowCounts.get(pool) + 1);
		}
	}

	/**
	 * Forgets obj and decrements its pool's count. Returns null for an object that is not tracked,
	 * which callers treat as nothing to do.
	 */
	protected AggregatedObjectPool removeBorrowTrack(Object obj)
		throws NullPointerException
	{
		if (obj == null)
			throw new NullPointerException("AggregationObjectPool.removeBorrowTrack: obj");

		synchronized (this.weightsToPools)
		{
			AggregatedObjectPool pool = this.borrowTracks.remove(obj);

			if (pool != null)
				this.borrowCounts.put(pool, this.borrowCounts.get(pool) - 1);

			return pool;
		}
	}

	/**
	 * Caller ids mapped to pools; addPool, removePool and getPool look pools up here.
	 */
	private Map<Object, AggregatedObjectPool> idsToPools =
		new HashMap<Object, AggregatedObjectPool>();

	/**
	 * Registers pool under poolId at the given weight. Both the id and the pool must be new, so a
	 * pool already registered under another id is rejected.
	 */
	public void addPool(Object poolId, AggregatedObjectPool pool, long weight)
		throws NullPointerException, IllegalStateException
	{
		if (pool == null)
			throw new NullPointerException("AggregationObjectPool.addPool: pool");

		if (poolId == null)
			throw new NullPointerException("AggregationObjectPool.addPool: poolId");

		synchronized (this.weightsToPools)
		{
			if (this.idsToPools.containsKey(poolId))
				throw new IllegalStateException("AggregationObjectPool.addPool: poolId exists");

			if (this.poolsToWeights.containsKey(pool))
				throw new IllegalStateException("AggregationObjectPool.addBorrowTrack: Already added.");

			putPool(pool, weight);
			this.idsToPools.put(poolId, pool);
		}
	}

	/**
	 * Unregisters the pool for poolId. An unknown id throws IllegalArgumentException, and a pool
	 * still lending objects throws IllegalStateException and stays registered.
	 */
	public void removePool(Object poolId)
			throws NullPointerException, IllegalStateException
	{
		if (poolId == null)
			throw new NullPointerException("AggregationObjectPool.removePool: poolId");

		synchronized (this.weightsToPools)
		{
			AggregatedObjectPool pool = this.idsToPools.get(poolId);

			if (pool == null)
				throw new IllegalArgumentException("AggregationObjectPool.removePool: poolId");

			Long weight = this.poolsToWeights.get(pool);

			if (weight != null)
			{
				if (this.borrowCounts.get(pool) != 0)
					throw new IllegalStateException("AggregationObjectPool.removePool: pool " + pool + " is pending object releases.");

				this.poolsToWeights.remove(pool);
				this.weightsToPools.remove(weight);
				this.borrowCounts.remove(pool);
			}
			this.idsToPools.remove(poolId);
		}
	}

	/**
	 * Looks the id up under the lock but tests the result outside it; an unknown or null id throws
	 * IllegalArgumentException.
	 */
	public AggregatedObjectPool getPool(Object poolId)
	{
		AggregatedObjectPool pool;

		synchronized (this.weightsToPools)
		{
			pool = this.idsToPools.get(poolId);
		}

		if (pool == null)
			throw new IllegalArgumentException("AggregationObjectPool.removePool: poolId");

		return pool;
	}

	/**
	 * Picks the lowest-weight pool and reweights it to the current time, sending it behind pools
	 * used earlier. With A at 5 and B at 7, the first call returns A and moves it to now, so the
	 * next call returns B. Requires at least one registered pool, since firstEntry returns null on
	 * an empty map.
	 */
	private AggregatedObjectPool roundRobinPool()
	{
		AggregatedObjectPool value;

		synchronized (this.weightsToPools)
		{
			value = this.weightsToPools.firstEntry().getValue();

			putPool(value, System.currentTimeMillis());
		}

		return value;
	}

	/**
	 * Pushes a failing pool behind pools rotated to the current time by adding poolsFailureOffset.
	 * A pool that is no longer registered is left alone so it does not re-enter rotation.
	 */
	private void relegatePool(AggregatedObjectPool pool)
		throws NullPointerException
	{
		if (pool == null)
			throw new NullPointerException("AggregationObjectPool.relegatePool: pool");

		synchronized (this.weightsToPools)
		{
			if (this.poolsToWeights.containsKey(pool))
			{
				putPool(pool, System.currentTimeMillis() + this.poolsFailureOffset);
			}
		}
	}

	/**
	 * Adds an object to the next pool in rotation; if that pool throws, the pool is relegated and
	 * the throwable is passed on through Helper.
	 */
	@Override
	public void addObject()
		throws Exception, IllegalStateException, UnsupportedOperationException
	{
		AggregatedObjectPool pool = roundRobinPool();

		try
		{
			pool.addObject();
		}
		catch (Throwable e)
		{
			relegatePool(pool);
			Helper.Throwables.rethrow(e);
		}
	}

	private int getPoolCount()
	{
		int size;

		synchronized (this.weightsToPools)
		{
			size = this.weightsToPools.size();
		}

		return size;
	}

	/**
	 * Tries pools in rotation until one yields an object. With desistBorrowOnProviderRunOut set,
	 * it gives up after as many attempts as there are pools, with the count re-read each round, so
	 * three pools give three attempts; otherwise it keeps cycling. With desistBorrowOnInterruption
	 * set, it also stops once the thread is interrupted.
	 */
	@Override
	public Object borrowObject()
		throws NoSuchElementException, InterruptedException
	{
		AggregatedObjectPool pool = null;
		Object obj = null;
		// Shown in the failure message; it is true only when the last object obtained came from a
		// pool removed in the meantime.
		boolean poolRemoved = false;

		int size = getPoolCount();

		// Collects every failure so that the final message can list why each attempt came back
		// empty.
		List<Exception> caughtExceptions = new ArrayList<Exception>(size);

		int i = 0;

		for (;
				obj == null && (!this.desistBorrowOnProviderRunOut || i < size) &&
				(!this.desistBorrowOnInterruption || !Thread.currentThread().isInterrupted());
				size = getPoolCount(), i++)
		{
			pool = roundRobinPool();

			try
			{
				obj = pool.borrowObject();
			}
			catch (NoSuchElementException e)
			{
				// Empty or refusing pools are expected here; they are kept for the report but are
				// neither logged nor relegated.
				caughtExceptions.add(e);
			}
			catch (IllegalStateException e)
			{
				caughtExceptions.add(e);
			}
			catch (Exception e)
			{
				// Log and keep trying the other pools.
				
				String msg =
					MessageFormat.format(
						MsgHandler.getString("543", "AggregationObjectPool.borrowObject: Error while creating object from pool {0}: {1}: {2}\n{3}."),
						pool, e.getClass().getName(), e.getMessage(), Arrays.toString(e.getStackTrace()) );
				
				this.logger.error(msg);
				caughtExceptions.add(e);
			}

			if (obj != null)
			{
				poolRemoved = false;
				// The pool may have been removed between rotation and this point. Checking and
				// tracking under one lock means removePool either sees this borrow counted, or the
				// object goes back to the removed pool.
				synchronized (this.weightsToPools)
				{
					if (!this.poolsToWeights.containsKey(pool)) poolRemoved = true;
					else addBorrowTrack(obj, pool);
				}
				if (poolRemoved)
				{
					try
					{
						pool.returnObject(obj);
					}
					catch (Throwable e)
					{
						relegatePool(pool);

						String msg = 
							MessageFormat.format(
								MsgHandler.getString("544", "AggregationObjectPool.borrowObject: Error while returning object to removed aggregated pool {0}: {1}: {2}\n{3}."),
								pool, e.getClass().getName(), e.getMessage(), Arrays.toString(e.getStackTrace()) );
						
						this.logger.error(msg);
					}
					// Clearing obj makes the loop try another pool.
					obj = null;
				}
			}
		}

		// Thread.interrupted clears the flag, so the flag is set again before throwing. An
		// interrupt seen here gives back an object already borrowed, even when
		// desistBorrowOnInterruption let the loop ignore the interrupt.
		if (Thread.interrupted())
		{
			if (obj != null)
			{
				// Untracking first keeps the pool's count right even if the return then fails.
				removeBorrowTrack(obj);
				try
				{
					pool.returnObject(obj);
				}
				catch (Throwable e)
				{
					relegatePool(pool);
					
					String msg = 
						MessageFormat.format(
							MsgHandler.getString("544", "AggregationObjectPool.borrowObject: Error while returning object to removed aggregated pool {0}: {1}: {2}\n{3}."),
							pool, e.getClass().getName(), e.getMessage(), Arrays.toString(e.getStackTrace()) );
					
					this.logger.error(msg);
				}

				obj = null;
			}

			Thread.currentThread().interrupt();
			throw new InterruptedException();
		}

		// Reached when the attempts ran out or the loop stopped early; the message records the
		// loop state and each caught exception before the bare NoSuchElementException is thrown.
		if (obj == null)
		{
			String msg =
				MessageFormat.format(
					"AggregationObjectPool.borrowObject: NoSuchElementException: poolRemoved={0}, desistBorrowOnProviderRunOut={1}, i={2}, weightsToPoolsSize={3}, desistBorrowOnInterruption={4}, Thread.currentThread().isInterrupted()={5}.",
					poolRemoved, this.desistBorrowOnProviderRunOut, (Integer)i,
					(Integer)size, this.desistBorrowOnInterruption,
					Thread.currentThread().isInterrupted() );
			
			for (Exception e : caughtExceptions)
			{
				msg += ("\n" + e.getClass().getName() + ": " + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
			}

			this.logger.error(msg);
			
			throw new NoSuchElementException();
		}

		return obj;
	}

	@Override
	public void invalidateObject(Object obj)
		throws Exception
	{
		// Objects not lent through this aggregation are ignored. The track is removed before the
		// call, so the object stays untracked even if the pool then throws.
		AggregatedObjectPool pool = removeBorrowTrack(obj);

		if (pool == null)
		{
			return;
		}

		try
		{
			pool.invalidateObject(obj);
		}
		catch (NotBorrowedObjectException e)
		{
			/* Do nothing, nothing to invalidate. */
		}
		catch (Throwable e)
		{
			// Any failure other than the member pool saying it never lent the object relegates
			// that pool and is rethrown.
			relegatePool(pool);
			Helper.Throwables.rethrow(e);
		}

		/* Don't recycle it. */
	}

	@Override
	public void returnObject(Object obj)
		throws Exception
	{
		// Routes the object back to its lending pool the same way invalidateObject does: unknown
		// objects are ignored, and failures relegate the pool and are rethrown.
		AggregatedObjectPool pool = removeBorrowTrack(obj);

		if (pool == null)
		{
			return;
		}

		try
		{
			pool.returnObject(obj);
		}
		catch (NotBorrowedObjectException e)
		{
			/* Do nothing, nothing to return. */
		}
		catch (Throwable e)
		{
			relegatePool(pool);
			Helper.Throwables.rethrow(e);
		}
	}

	/**
	 * Clears each of the aggregated pools.
	 */
	@Override
	public void clear()
		throws Exception, UnsupportedOperationException
	{
		// Takes a snapshot under the lock so that member clear calls run without holding it. An
		// exception from one pool stops the loop, leaving the later pools uncleared; all pools
		// stay registered.
		List<AggregatedObjectPool> pools = new ArrayList<AggregatedObjectPool>();

		synchronized (this.weightsToPools)
		{
			pools.addAll(this.weightsToPools.values());
		}

		for (AggregatedObjectPool pool : pools)
		{
			pool.clear();
		}
	}

	@Override
	public void close()
		throws Exception
	{
		// Flags all pools closed together under the lock, then closes them one by one outside it;
		// the pools stay registered afterwards.
		List<AggregatedObjectPool> pools = new ArrayList<AggregatedObjectPool>();

		synchronized (this.weightsToPools)
		{
			pools.addAll(this.weightsToPools.values());
			for (AggregatedObjectPool pool : pools)
				pool.setClosed();
		}

		for (AggregatedObjectPool pool : pools)
		{
			pool.close();
		}
	}

	/**
	 * Invalidates every object currently lent out, working from a copy because invalidateObject
	 * changes borrowTracks.
	 */
	public void invalidate()
		throws Exception
	{
		Set<Object> objects = new HashSet<Object>();

		synchronized (this.weightsToPools)
		{
			objects.addAll(this.borrowTracks.keySet());
		}

		for (Object obj : objects)
			invalidateObject(obj);
	}

	/**
	 * Sums the member counts while holding the lock, so registration and borrow tracking wait
	 * until every member call here returns.
	 */
	@Override
	public int getNumActive()
		throws UnsupportedOperationException
	{
		int count = 0;

		synchronized (this.weightsToPools)
		{
			for (AggregatedObjectPool pool : this.weightsToPools.values())
			{
				count += pool.getNumActive();
			}
		}

		return count;
	}

	/**
	 * Sums idle counts across the member pools in the same way as getNumActive.
	 */
	@Override
	public int getNumIdle()
		throws UnsupportedOperationException
	{
		int count = 0;

		synchronized (this.weightsToPools)
		{
			for (AggregatedObjectPool pool : this.weightsToPools.values())
			{
				count += pool.getNumIdle();
			}
		}

		return count;
	}

	/**
	 * Always refuses; factories belong to the member pools, which can be reached through getPool.
	 */
	@Override
	public void setFactory(PoolableObjectFactory factory)
		throws IllegalStateException, UnsupportedOperationException
	{
		throw new UnsupportedOperationException(
			"AggregationObjectPool.setFactory: Can't change the factory for an AggregationObjectPool.");
	}
}
