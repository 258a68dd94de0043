package com.hp.ov.activator.resmgr.kernel.pooling.impl.commons;

import com.hp.ov.activator.log.SimpleLogger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * {@link GenericObjectPool} that keeps track of borrowings and can expropriate
 * (invalidate) objects that have been borrowed for too long.
 * <p>
 * This implementation is a {@link GenericObjectPool} that overrides
 * {@link #borrowObject()} for keeping track of borrowings.
 * <p>
 * A minimum period of borrowing to be considered as potential leak is offered by
 * {@link #getMinExpropriatableActiveTimeMillis()} (the minimum time should be set consistently
 * with the acquisition timeouts of the pool clients).
 * <p>
 * The actual expropriation can be run with {@link #expropriate()} or scheduled with
 * {@link #getTimeBetweenExpropriationRunsMillis()}; the amount of objects invalidated per run is
 * controlled by {@link #getNumInvalidationsPerExpropriationRun()}.
 */
public class SelfManagedGenericObjectPool extends GenericObjectPool 
{

	/**
	 * Any non-positive interval means restartCleaner and restartExpropriator start no timer, so by
	 * default neither background task runs.
	 */
	public static final long DEFAULT_TIME_BETWEEN_CLEANUP_RUNS_MILLIS = -1L;
	public static final long DEFAULT_TIME_BETWEEN_EXPROPRIATION_RUNS_MILLIS = -1L;
	public static final int DEFAULT_NUM_INVALIDATIONS_PER_EXPROPRIATION_RUN = 1;
	/**
	 * Zero disables expropriation: expropriateFirst only takes an object when this value is
	 * strictly positive.
	 */
	public static final long DEFAULT_MIN_EXPROPRIATABLE_ACTIVE_TIME_MILLIS = 0L;

	// ////////////////////////////////////////////////////////////////////////////
	// Config *****************************************************************
	// ////////////////////////////////////////////////////////////////////////////

	public static class Config extends GenericObjectPool.Config 
	{

		/**
		 * The number of milliseconds to sleep between runs
		 * of the cleanup task.
		 * This defaults to {@link #DEFAULT_TIME_BETWEEN_CLEANUP_RUNS_MILLIS}.
		 * If this value is non-positive, no cleanup task will be launched.
		 *
		 * @see #getTimeBetweenCleanUpRunsMillis
		 * @see #setTimeBetweenCleanUpRunsMillis
		 */
		public long timeBetweenCleanUpRunsMillis = DEFAULT_TIME_BETWEEN_CLEANUP_RUNS_MILLIS;

		/**
		 * The number of milliseconds to sleep between runs
		 * of the expropiation task.
		 * This defaults to {@link #DEFAULT_TIME_BETWEEN_EXPROPRIATION_RUNS_MILLIS}.
		 * If this value is non-positive, no expropriation task will be launched.
		 *
		 * @see #getTimeBetweenExpropriationRunsMillis
		 * @see #setTimeBetweenExpropriationRunsMillis
		 */
		public long timeBetweenExpropriationRunsMillis = DEFAULT_TIME_BETWEEN_EXPROPRIATION_RUNS_MILLIS;

		/**
		 * The number of invalidations to do on expropriation runs.
		 * This defaults to {@link #DEFAULT_NUM_INVALIDATIONS_PER_EXPROPRIATION_RUN}.
		 * A negative number -n invalidates up to the n-th part (rounded up) of the
		 * borrowed objects at the moment of the call to {@link #expropriate()}.
		 *
		 * @see #getNumInvalidationsPerExpropriationRun
		 * @see #setNumInvalidationsPerExpropriationRun
		 */
		public int numInvalidationsPerExpropriationRun = DEFAULT_NUM_INVALIDATIONS_PER_EXPROPRIATION_RUN;

		/**
		 * The number of milliseconds that Expropriator won't expro an object.
		 * This defaults to {@link #DEFAULT_MIN_EXPROPRIATABLE_ACTIVE_TIME_MILLIS}.
		 * Non-positive values disable expropriation.
		 *
		 * @see #getMinExpropriatableActiveTimeMillis
		 * @see #setMinExpropriatableActiveTimeMillis
		 */
		public long minExpropriatableActiveTimeMillis = DEFAULT_MIN_EXPROPRIATABLE_ACTIVE_TIME_MILLIS;

	}

	/**
	 * The count and minimum time are set before the two interval setters because those setters
	 * start the timers immediately, so the first scheduled run already sees the configured values.
	 */
	public SelfManagedGenericObjectPool(SimpleLogger logger, PoolableObjectFactory factory, SelfManagedGenericObjectPool.Config config) 
	{
		super(factory, config);
		setLogger(logger);
		setNumInvalidationsPerExpropriationRun(config.numInvalidationsPerExpropriationRun);
		setMinExpropriatableActiveTimeMillis(config.minExpropriatableActiveTimeMillis);
		setTimeBetweenCleanUpRunsMillis(config.timeBetweenCleanUpRunsMillis);
		setTimeBetweenExpropriationRunsMillis(config.timeBetweenExpropriationRunsMillis);
	}


	// ////////////////////////////////////////////////////////////////////////////
	// SimpleLogger *****************************************************************
	// ////////////////////////////////////////////////////////////////////////////

	private SimpleLogger logger;

	public SimpleLogger getLogger() 
	{
		return logger;
	}

	/**
	 * @throws NullPointerException if {@code logger} is null
	 */
	public void setLogger(SimpleLogger logger) 
	{
		if (logger == null) 
		{
			throw new NullPointerException(getClass().getName() + ".setLogger: logger.");
		}
		this.logger = logger;
	}


	// ////////////////////////////////////////////////////////////////////////////
	// Pool Methods *****************************************************************
	// ////////////////////////////////////////////////////////////////////////////

	private Map<Object, Long> borrowings = new LinkedHashMap<Object, Long>();

	/**
	 * The borrow time is recorded only after the underlying pool hands the object out. Insertion
	 * order in the LinkedHashMap then makes the first entry the oldest outstanding borrowing,
	 * which expropriateFirst relies on.
	 */
	public Object borrowObject() throws Exception 
	{
		Object obj = super.borrowObject();
		synchronized (borrowings) 
		{
			borrowings.put(obj, System.currentTimeMillis());
		}
		return obj;
	}

	public int getNumBorrowed() 
	{
		synchronized (borrowings) 
		{
			return borrowings.size();
		}
	}

	/**
	 * Tracking is removed before the underlying pool is touched. An object that was already
	 * expropriated, or never borrowed through this pool, is rejected with
	 * NotBorrowedObjectException instead of being passed to the superclass.
	 */
	public void invalidateObject(Object obj) throws Exception, NotBorrowedObjectException 
	{
		boolean ok;
		synchronized (borrowings) 
		{
			ok = borrowings.remove(obj) != null;
		}
		if (!ok) 
		{
			throw new NotBorrowedObjectException("SelfManagedGenericObjectPool.invalidateObject: Instance was expired, is not currently borrowed, or is not pooled.");
		}
		super.invalidateObject(obj);
	}

	public void returnObject(Object obj) throws Exception, NotBorrowedObjectException 
	{
		boolean ok;
		synchronized (borrowings) 
		{
			ok = borrowings.remove(obj) != null;
		}
		if (!ok) 
		{
			throw new NotBorrowedObjectException("SelfManagedGenericObjectPool.returnObject: Instance was expired, is not currently borrowed, or is not pooled.");
		}
		super.returnObject(obj);
	}

	public void clear() 
	{
		super.clear();
	}

	public void close() throws Exception 
	{
		super.close();
	}


	// ////////////////////////////////////////////////////////////////////////////
	// Expropriation Methods *****************************************************************
	// ////////////////////////////////////////////////////////////////////////////

	private long timeBetweenCleanUpRunsMillis = DEFAULT_TIME_BETWEEN_CLEANUP_RUNS_MILLIS;
	private long timeBetweenExpropriationRunsMillis = DEFAULT_TIME_BETWEEN_EXPROPRIATION_RUNS_MILLIS;
	private int numInvalidationsPerExpropriationRun = DEFAULT_NUM_INVALIDATIONS_PER_EXPROPRIATION_RUN;
	private long minExpropriatableActiveTimeMillis = DEFAULT_MIN_EXPROPRIATABLE_ACTIVE_TIME_MILLIS;

	// -------------------------------------------------------------------------

	public long getTimeBetweenCleanUpRunsMillis() 
	{
		return timeBetweenCleanUpRunsMillis;
	}

	/**
	 * Every call cancels the running cleanup timer and, for a positive value, starts a fresh one
	 * with a new task, since a TimerTask can be scheduled only once.
	 */
	public void setTimeBetweenCleanUpRunsMillis(long timeBetweenCleanUpRunsMillis) 
	{
		synchronized (this) 
		{
			this.timeBetweenCleanUpRunsMillis = timeBetweenCleanUpRunsMillis;
			restartCleaner(new CleanerTask(), timeBetweenCleanUpRunsMillis);
		}
	}

	// -------------------------------------------------------------------------

	public long getTimeBetweenExpropriationRunsMillis() 
	{
		return timeBetweenExpropriationRunsMillis;
	}

	public void setTimeBetweenExpropriationRunsMillis(long timeBetweenExpropriationRunsMillis) 
	{
		synchronized (this) 
		{
			this.timeBetweenExpropriationRunsMillis = timeBetweenExpropriationRunsMillis;
			restartExpropriator(new ExpropriatorTask(), timeBetweenExpropriationRunsMillis);
		}
	}

	// -------------------------------------------------------------------------

	public long getMinExpropriatableActiveTimeMillis() 
	{
		return minExpropriatableActiveTimeMillis;
	}

	public void setMinExpropriatableActiveTimeMillis(long minExpropriatableActiveTimeMillis) 
	{
		this.minExpropriatableActiveTimeMillis = minExpropriatableActiveTimeMillis;
	}

	// -------------------------------------------------------------------------

	public int getNumInvalidationsPerExpropriationRun() 
	{
		return numInvalidationsPerExpropriationRun;
	}

	/**
	 * A negative number -n invalidates up to the n-th part (rounded up) of the
	 * borrowed objects at the moment of the call to {@link #expropriate()}.
	 */
	public void setNumInvalidationsPerExpropriationRun(int numInvalidationsPerExpropriationRun) 
	{
		this.numInvalidationsPerExpropriationRun = numInvalidationsPerExpropriationRun;
	}

	// -------------------------------------------------------------------------

	/**
	 * Removes the oldest borrowing if it has been active longer than the minimum
	 * expropriatable time; returns null otherwise.
	 */
	protected Object expropriateFirst() 
	{
		Object ret = null;
		synchronized (borrowings) 
		{
			Iterator<Map.Entry<Object, Long>> it = borrowings.entrySet().iterator();
			if (it.hasNext()) 
			{
				Map.Entry<Object, Long> entry = it.next();
				if (getMinExpropriatableActiveTimeMillis() > 0 &&
						entry.getValue() + getMinExpropriatableActiveTimeMillis() < System.currentTimeMillis()) 
				{
					ret = entry.getKey();
					it.remove();
				}
			}
		}
		return ret;
	}

	/**
	 * Gives the upper bound of invalidations for one run, taken from the count at this moment. For
	 * example, 5 with 2 borrowed gives 2, and 0 gives none. For -3 with 7 borrowed, it gives
	 * ceil(7 / 3) = 3.
	 */
	private int getNumInvalidations() 
	{
		int numBorrowed;
		synchronized (borrowings) 
		{
			numBorrowed = borrowings.size();
		}
		if (numInvalidationsPerExpropriationRun >= 0) 
		{
			return Math.min(numInvalidationsPerExpropriationRun, numBorrowed);
		} 
		else 
		{
			return (int) Math.ceil((double) numBorrowed / Math.abs((double) numInvalidationsPerExpropriationRun));
		}
	}

	/**
	 * Invalidates objects from expropriatable borrowings
	 * 
	 * @throws Exception When the {@link PoolableObjectFactory#destroyObject} fails
	 */
	public void expropriate() throws Exception 
	{
		Object obj;
		// The bound is computed once, before the loop starts. The loop also stops early at the
		// first borrowing that is not yet expropriatable.
		for (int i = 0, n = getNumInvalidations(); i < n && (obj = expropriateFirst()) != null; i++) 
		{
			// The superclass method is called directly because expropriateFirst already removed
			// the entry. The overriding invalidateObject would throw NotBorrowedObjectException.
			super.invalidateObject(obj);
		}
	}

	// -------------------------------------------------------------------------

	/**
	 * Expropriate expired borrowings and, unless the pool is closed, evict idle objects
	 * 
	 * @throws Exception When the {@link PoolableObjectFactory#destroyObject} fails
	 */
	public void cleanup() throws Exception 
	{

		// Expropriation runs even after close so that outstanding borrowings can still be
		// reclaimed; eviction is skipped once closed.
		expropriate();

		if (isClosed()) return;

		evict();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Scheduler Methods *****************************************************************
	// ////////////////////////////////////////////////////////////////////////////

	/** The timer running the expropriation task */
	private Timer expropriator = null;

	public class ExpropriatorTask extends SelfManagedGOPManagementTask 
	{

		@Override
		public void manage() throws Throwable 
		{
			expropriate();

			// After close the task keeps running until every borrowed object has been returned or
			// expropriated, and only then stops its own timer.
			if (isClosed() && (getNumBorrowed() == 0)) 
			{
				cancelTimer();
			}
		}
	}

	/**
	 * Any previous timer is cancelled before a new one is created, so at most one expropriator
	 * timer is active. A non-positive interval therefore just stops expropriation. The task
	 * receives its timer so that it can cancel it itself.
	 */
	private void restartExpropriator(ExpropriatorTask task, long timeBetweenRunsMillis) 
	{
		if (task == null) 
		{
			throw new NullPointerException("SelfManagedGenericObjectPool.restartExpropriator: task");
		}
		synchronized (this) 
		{
			if (expropriator != null) 
			{
				expropriator.cancel();
			}

			if (timeBetweenRunsMillis > 0) 
			{
				expropriator = new Timer("PoolExpropriator" + SelfManagedGOPManagementTask.timerId());
				task.setTimer(expropriator);
				expropriator.schedule(task, timeBetweenRunsMillis, timeBetweenRunsMillis);
			}
		}
	}

	// -------------------------------------------------------------------------

	/** The timer running the cleanup task */
	private Timer cleaner = null;

	public class CleanerTask extends SelfManagedGOPManagementTask 
	{

		@Override
		public void manage() throws Throwable 
		{
			cleanup();

			if (isClosed() && (getNumBorrowed() == 0)) 
			{
				cancelTimer();
			}
		}
	}

	private void restartCleaner(CleanerTask task, long timeBetweenRunsMillis) 
	{
		if (task == null) 
		{
			throw new NullPointerException("SelfManagedGenericObjectPool.restartCleaner: task");
		}
		synchronized (this) 
		{
			if (cleaner != null) 
			{
				cleaner.cancel();
			}

			if (timeBetweenRunsMillis > 0) 
			{
				cleaner = new Timer("PoolCleanup" + SelfManagedGOPManagementTask.timerId());
				task.setTimer(cleaner);
				cleaner.schedule(task, timeBetweenRunsMillis, timeBetweenRunsMillis);
			}
		}
	}

}
