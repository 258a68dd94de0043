/*
 * Manages a pool of Connection objects drawn from one or more connection providers, each backed by
 * its own sub-pool inside one AggregationObjectPool. The pool moves through STOPPED, RUNNING,
 * SUSPENDED, STOPPING and KILLING states. stateMutex guards the status, the configuration, the
 * suspension reasons and the set of borrowing threads, and it is also the wait/notify monitor for
 * borrowers held by a suspension. The pool is built STOPPED and resume starts it. borrow hands out
 * connections through a short-lived delegate thread bounded by the borrowing timeout, while
 * release and discard take them back. stop and kill hand off to a StoppedTransitThread that waits
 * for active connections and queued borrows to reach zero, clears the sub-pools and sets STOPPED;
 * setConfiguration rebuilds the sub-pools when not running but, while running, accepts only raised
 * per-provider limits.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.UnexpectedFailureException;
import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolState;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolStatusDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.Pool;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolExhaustedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolIllegalConfigurationChangeException;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConfigurationBean;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConfigurationBeanFactory;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConnectionProviderConfigurationBean;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConnectionProviderConfigurationBeanFactory;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.commons.AggregatedSelfManagedGenericObjectPool;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.commons.AggregationObjectPool;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.commons.ConnectionFactoryWrapper;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.commons.NotBorrowedObjectException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.commons.SelfManagedGenericObjectPool;
import com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;
import com.hp.ov.activator.resmgr.kernel.pooling.util.PARContextSimpleLogger;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.pooling.Connection;
import com.hp.ov.activator.resmgr.pooling.ConnectionFactory;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Status and configuration changes happen under stateMutex, while toString and the two local
 * getters read the fields without it.
 */
public class PoolImpl implements Pool {
	private SimpleLogger logger;

	private String defaultConnectionFactory;
	private ClassLoader connectionFactoriesClassLoader;
	private PARContext connectionFactoryInitContext;

	/**
	 * Guards state, config, suspensionReasons and internalQueueReqThreads; borrowers held by a
	 * suspension wait on it, and resume, stop and kill wake them with notifyAll.
	 */
	private Object stateMutex = new Object();
	/**
	 * Replaced as a whole by setConfiguration under stateMutex; borrow reads the borrowing timeout
	 * from it without taking the lock.
	 */
	private PoolConfigurationDescriptor config;
	/**
	 * Holds one sub-pool per connection provider, keyed by the provider bean's default key;
	 * rebuilt by setConfiguration whenever the pool is not running.
	 */
	private AggregationObjectPool commonsPool;
	/**
	 * The pool stays SUSPENDED while this set is non-empty; being a set, suspending twice with the
	 * same reason needs only one matching resume.
	 */
	private Set<Object> suspensionReasons = new HashSet<Object>();
	/**
	 * Live counters; activeConnCount plus internalQueueReqCount is the sum the clean-up thread
	 * waits to see fall to zero.
	 */
	private PoolStatusDescriptor state;

	//Accessed only while holding stateMutex.
	private Set<Thread> internalQueueReqThreads = new LinkedHashSet<Thread>();

	/**
	 * Rejects a null logger, class loader or init context with NullPointerException, then applies
	 * the first configuration; a null defaultConnectionFactory is accepted here and fails
	 * validation only if some provider names no factory.
	 */
	public PoolImpl (SimpleLogger logger, PoolConfigurationDescriptor config, ClassLoader connectionFactoriesClassLoader,
			String defaultConnectionFactory, PARContext connectionFactoryInitContext) throws PoolInvalidConfigurationException {
		if (logger == null) {
			throw new NullPointerException("PoolImpl.init: logger");
		}
		this.logger = logger;
		
		if (connectionFactoriesClassLoader == null) {
			throw new NullPointerException("PoolImpl.init: connectionFactoriesClassLoader");
		}
		this.connectionFactoriesClassLoader = connectionFactoriesClassLoader;
		
		if (connectionFactoryInitContext == null) {
			throw new NullPointerException("PoolImpl.init: connectionFactoryInitContext");
		}
		this.connectionFactoryInitContext = connectionFactoryInitContext;

		// Starting in STOPPED makes the setConfiguration call below take the rebuild branch and
		// keeps borrowers out until resume is called.
		state = new PoolStatusDescriptor();		
		state.setActiveConnCount(0L);
		state.setMaxConnCount(0L);
		state.setInternalQueueReqCount(0L);
		state.setLastReleaseTime(new GregorianCalendar());
		state.setPoolState(PoolState.STOPPED);
		
		this.defaultConnectionFactory = defaultConnectionFactory;
		try { 
			setConfiguration (config); 
		}
		catch (PoolIllegalConfigurationChangeException e) {
			// From STOPPED no state check in setConfiguration rejects the change, so this
			// exception is reported as an unexpected failure instead of being declared.
			throw new UnexpectedFailureException("PoolImpl.", e);
		}
	}

	/**
	 * Builds a new descriptor from state while holding stateMutex, so all counters come from one
	 * consistent moment.
	 */
	public PoolStatusDescriptor getPoolStatus() {
		PoolStatusDescriptor st;
		synchronized (stateMutex) {
			st = new PoolStatusDescriptor (state);
		}
		return st;
	}

	/**
	 * Returns the live status object without locking; used by toString and by error messages.
	 */
	private PoolStatusDescriptor getLocalPoolStatus() {
		return state;
	}

	/**
	 * Same pattern as getPoolStatus: the descriptor is built from config while holding stateMutex.
	 */
	public PoolConfigurationDescriptor getConfiguration() {
		PoolConfigurationDescriptor c;
		synchronized (stateMutex) {
			c = new PoolConfigurationDescriptor (config);
		}
		return c;
	}

	private PoolConfigurationDescriptor getLocalConfiguration() {
		return config;
	}

	/**
	 * Validates, then applies a configuration according to the state read under stateMutex:
	 * rejected while KILLING, STOPPING or SUSPENDED, limited to raising per-provider limits while
	 * RUNNING, and a full rebuild of the sub-pools otherwise. maxConnCount is recomputed in each
	 * accepted case.
	 */
	public void setConfiguration (PoolConfigurationDescriptor config) throws PoolIllegalConfigurationChangeException, PoolInvalidConfigurationException {
		// Validation loads and initializes each provider's factory, so it runs before the lock is
		// taken and a broken configuration fails without touching the pool.
		validateConfig (config, connectionFactoriesClassLoader, defaultConnectionFactory, connectionFactoryInitContext);
		// From here until this.config is assigned, config means this parameter, which shadows the
		// field.
		config = new PoolConfigurationDescriptor (config);
		PoolConfigurationBeanFactory beanConfigFac = new PoolConfigurationBeanFactory (logger);
		PoolConnectionProviderConfigurationBeanFactory beanConnProvConfigFac = new PoolConnectionProviderConfigurationBeanFactory(logger);
		PoolConfigurationBean newConfigBean = beanConfigFac.createBean (config);

		synchronized (stateMutex) {
			// Checked under the lock so no stop, kill or suspend can slip in between this test and
			// the change.
			if (	PoolState.KILLING.equals(state.getPoolState()) ||
					PoolState.STOPPING.equals(state.getPoolState()) ||
					PoolState.SUSPENDED.equals(state.getPoolState())
					) {
				throw new PoolIllegalConfigurationChangeException (MessageFormat.format(
						MsgHandler.getString(
								"514",
								"PoolImpl.setConfiguration: No configuration change allowed for state {0}, active connections ={1}, internal queue reqest ={2}."),
						state.getPoolState(),
						state.getActiveConnCount(),
						state.getInternalQueueReqCount()
						));
			}
			PoolConfigurationBean currentConfigBean = beanConfigFac.createBean(this.config);
			// While running, only MaxConnections of existing providers may change, and only
			// upward; any other difference fails the whole change with the same message.
			if (PoolState.RUNNING.equals (this.state.getPoolState())) {
				String msg = MessageFormat.format(
						MsgHandler.getString(
								"515",
								"PoolImpl.setConfiguration: Only increasing the Connection limit is allowed for state: {0}."),
						state.getPoolState());
				Map currentConnProvBeans = beanConnProvConfigFac.createBeans (this.config.getConnectionProviderConfigurations());
				Map newConnProvBeans = beanConnProvConfigFac.createBeans (newConfigBean.getConnectionProviderConfigurations());

				// Any difference in the pool-level bean fields is rejected.
				if (Helper.Maps.compare(currentConfigBean, newConfigBean, PoolConfigurationBean.BEAN_DEFINITION.getFieldIds()).size() > 0) {
					throw new PoolIllegalConfigurationChangeException (msg);
				}
				if (currentConnProvBeans.size() != newConnProvBeans.size()) {
					throw new PoolIllegalConfigurationChangeException (msg);
				}
				Iterator iter = newConnProvBeans.values().iterator();
				while (iter.hasNext()) {
					PoolConnectionProviderConfigurationBean newConnProvBean = (PoolConnectionProviderConfigurationBean)iter.next();
					// Providers are matched by default key, so a provider added, removed or
					// renamed leaves a key without a match and is rejected.
					PoolConnectionProviderConfigurationBean currentConnProvBean = (PoolConnectionProviderConfigurationBean)currentConnProvBeans.get(newConnProvBean.getDefaultKeyValue());
					if (currentConnProvBean == null) {
						throw new PoolIllegalConfigurationChangeException (msg);
					}
					Map comp = Helper.Maps.compare (currentConnProvBean, newConnProvBean, PoolConnectionProviderConfigurationBean.BEAN_DEFINITION.getFieldIds());
					// Example: current MaxConnections 10 and new 12 with nothing else changed
					// passes; new 8 fails the second test; a changed idle timeout with the same
					// limit leaves a difference other than MaxConnections and fails the first.
					if (	(! (
								(comp.size() == 1 && comp.containsKey("MaxConnections")) ||
								(comp.size() == 0)
								)
								) ||
							(newConnProvBean.getMaxConnections() < currentConnProvBean.getMaxConnections())
							) {
						throw new PoolIllegalConfigurationChangeException (msg);
					}
				}
				// Applied in a second pass, so a change rejected for any provider leaves every
				// sub-pool untouched.
				iter = newConnProvBeans.values().iterator();
				while (iter.hasNext()) {
					PoolConnectionProviderConfigurationBean newConnProvBean = (PoolConnectionProviderConfigurationBean)iter.next();
					GenericObjectPool selfManagedGenericObjectPool;
					try {
						// Reaches the generic sub-pool behind the aggregation wrapper for this
						// key; any failure to do so is raised as InternalError.
						AggregationObjectPool.AggregatedObjectPoolImpl aggrObjPoolImpl = (AggregationObjectPool.AggregatedObjectPoolImpl)(commonsPool.getPool(newConnProvBean.getDefaultKeyValue()));
						selfManagedGenericObjectPool = (GenericObjectPool)aggrObjPoolImpl.unwrap(AggregatedSelfManagedGenericObjectPool.class);
					}
					catch (Exception e) {
						throw new InternalError("Unexpected SubPool class: " + e.getMessage());
					}
					// Raises the limit on the live sub-pool instead of rebuilding it, so the
					// sub-pool and its connections stay in place.
					selfManagedGenericObjectPool.setMaxActive(newConnProvBean.getMaxConnections().intValue());
				}
				this.config = newConfigBean.getWrapped();
			}
			else {
				try {
					// The old pool is closed before the new one is built; a failure to close is
					// only logged.
					if (commonsPool != null) {
						commonsPool.close();
					}
				}
				catch (Exception e) {
					logger.error (e.toString());
				}
				commonsPool = buildCommonsPool (connectionFactoriesClassLoader, connectionFactoryInitContext, defaultConnectionFactory, config, logger);
				this.config = newConfigBean.getWrapped();
			}
			// Sums the provider limits, and any negative limit makes the total -1 for good: limits
			// 5 and 10 give 15, while 5, -1 and 10 give -1 because the non-negative test fails on
			// every later pass.
			state.setMaxConnCount(0L);
			for (PoolConnectionProviderConfigurationDescriptor c : (List<PoolConnectionProviderConfigurationDescriptor>)(List)this.config.getConnectionProviderConfigurations()) {
				state.setMaxConnCount(
						c.getMaxConnections() >= 0 && state.getMaxConnCount() >= 0 ?
								state.getMaxConnCount() + c.getMaxConnections() :
									-1L);
			}
		} //synchronized
	}

	/**
	 * Waits out a suspension and registers the caller as a queued request. It then borrows through
	 * a single-thread executor bounded by the borrowing timeout, so the blocking borrowObject call
	 * runs on the delegate thread. A timeout or an empty pool becomes PoolExhaustedException, and
	 * a closed state becomes PoolClosedException.
	 */
	public Connection borrow() throws PoolExhaustedException, PoolClosedException, InterruptedException {
		final long startTime = System.currentTimeMillis();
		logger.debug(
				MessageFormat.format(
						MsgHandler.getString(
								"551",
						"Pool {0}: BORROW received."
						), 
						toString())
				);
		logger.debug2(
				MessageFormat.format(
						MsgHandler.getString(
								"552",
						"Pool {0}: BORROW received:\n{1}"
						), 
						toString(),
						Helper.Threads.toDeferredStackTraceString(Thread.currentThread()))											
				);
		// Closed states fail at once; SUSPENDED waits and then falls into RUNNING, which counts
		// the caller and records its thread so kill can interrupt it.
		synchronized (stateMutex) {
			switch (state.getPoolState()) {
			case KILLING:
			case STOPPING:
			case STOPPED:
				throw new PoolClosedException (state.getPoolState().name());
			case SUSPENDED:
				try {
					state.setSuspendedQueueReqCount (state.getSuspendedQueueReqCount() + 1);
					// Loops because wait can return without the state having changed.
					while (PoolState.SUSPENDED.equals(state.getPoolState())) {
						stateMutex.wait();
					}
				}
				catch (InterruptedException e) {
					// The interrupt status is set again before rethrowing; the finally block still
					// takes this caller out of suspendedQueueReqCount.
					Thread.currentThread().interrupt();
					throw e;
				}
				finally {
					state.setSuspendedQueueReqCount (state.getSuspendedQueueReqCount() - 1);
				}
				// stop and kill also wake suspended borrowers, so the state is checked again
				// before the caller is counted.
				if (PoolState.KILLING.equals(state.getPoolState()) || PoolState.STOPPING.equals(state.getPoolState()) || PoolState.STOPPED.equals(state.getPoolState())) {
					throw new PoolClosedException (state.getPoolState().name());
				}
				//No break.
			case RUNNING:
				state.setInternalQueueReqCount (state.getInternalQueueReqCount() + 1);
				internalQueueReqThreads.add(Thread.currentThread());
				break;
			default:
				throw new InternalError ("PoolImpl.borrow: unknown state " + state.getPoolState());
			}
		}
		// Stays null on every failure path, which tells the finally block whether to count an
		// active connection.
		Connection result = null;

		//==== Delegated borrowing to preserve thread interruption status when NoSuchElementException =================================
		ExecutorService executor = Helper.Executors.newSingleThreadExecutor(
				".*",
				Matcher.quoteReplacement(toString() + "_BORROW_DELEGATION_" + Thread.currentThread().getName()) + "$0");
		// The executor above gets a replacement for the pattern .*: Matcher.quoteReplacement
		// escapes any $ or \ in the pool-and-thread prefix, and the trailing $0 inserts the whole
		// matched text after it. run waits at most the borrowing timeout in milliseconds.
		try {
			result = CallableCeaseable.run(
					executor,
					new CallableCeaseable<Connection>() {
						@Override
						protected Connection ceaseableCall() throws Exception {
							// Runs on the delegate thread; the sub-pools themselves block up to
							// maxWait, which toCommonsPoolConfig sets to the same borrowing
							// timeout.
							return (Connection)commonsPool.borrowObject();
						}

						@Override
						protected void manageInterruption() {
							//Nothing.
						}

						// A connection handed here is never returned by borrow, so it goes
						// straight back to the pool through release.
						@Override
						protected void manageCessation(Connection result) {
							synchronized (stateMutex) {	// never counted by the borrow: counted here, as release uncounts it
								state.setActiveConnCount (state.getActiveConnCount() + 1);
							}
							release (result);
						}
					},
					config.getBorrowingTimeout(),
					TimeUnit.MILLISECONDS
					);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw e;
		}
		catch (ExecutionException e) {
			// A ManagedFailureException is unwrapped one level before the cause is examined.
			Throwable cause = e.getCause();
			if (cause instanceof ManagedFailureException) {
				cause = cause.getCause();
			}
			if (cause instanceof NoSuchElementException) {
				// Placeholders {4} and {7} give the elapsed and allowed time, so a borrow that
				// gave up after 3012 ms against a 3000 ms timeout logs as (3012/3000), followed by
				// configuration and status read without the lock.
				String msg = MessageFormat.format(
						"PoolImpl.borrow ({4}/{7}): NoSuchElementException {0}: {1}: {2}\n{3}\n{5}; {6}.", 
						this,
						cause.getClass().getName(),
						cause.getMessage(),
						Arrays.toString(cause.getStackTrace()),
						System.currentTimeMillis() - startTime,
						getLocalConfiguration(),
						getLocalPoolStatus(),
						config.getBorrowingTimeout()
						);
				logger.error(msg);
				throw new PoolExhaustedException (cause);
			}
			// Every other cause sets the caller's interrupt flag; an InterruptedException from the
			// delegate is rethrown as is, and anything else becomes InternalError.
			Thread.currentThread().interrupt();
			if (cause instanceof InterruptedException) {
				throw (InterruptedException)cause;
			}
			throw new InternalError ("PoolImpl.borrow: " + cause.getClass().getName() + ": " + cause.getMessage());
		}
		catch (TimeoutException e) {
			// The delegate did not finish within the borrowing timeout; this is logged with the
			// same details as the empty-pool case and reported as exhaustion.
			String msg = MessageFormat.format(
					"PoolImpl.borrow({4}/{7}): TimeoutException {0}: {1}: {2}\n{3}\n{5}; {6}.",
					this,
					e.getClass().getName(),
					e.getMessage(),
					Arrays.toString(e.getStackTrace()),
					System.currentTimeMillis() - startTime,
					getLocalConfiguration(),
					getLocalPoolStatus(),
					config.getBorrowingTimeout()
					);
			logger.error(msg);
			throw new PoolExhaustedException(e);
		}
		//==== End of delegated borrowing ============================================================================================
		finally {
			// Runs on every outcome. The caller leaves the queued count and the thread set, and a
			// returned connection is counted as active. Afterwards shutdownNow interrupts the
			// delegate thread if it is still running.
			synchronized (stateMutex) {
				state.setInternalQueueReqCount (state.getInternalQueueReqCount() - 1);
				internalQueueReqThreads.remove(Thread.currentThread());
				if (result != null) {
					state.setActiveConnCount (state.getActiveConnCount() + 1);
				}
			}

			//Stopping the delegation thread.
			executor.shutdownNow();
		}
		logger.debug(
				MessageFormat.format(
						MsgHandler.getString(
								"553",
						"Pool {0}: BORROW ended."
						), 
						toString()
						)												
				);
		return result;
	}



	/**
	 * Returns a connection through the aggregation pool and stamps lastReleaseTime only when that
	 * return succeeded. A NotBorrowedObjectException is ignored and any other failure is only
	 * logged, so past the type check no exception from the return reaches the caller.
	 */
	public void release (Connection conn) {
		logger.debug(
				MessageFormat.format(
						MsgHandler.getString(
								"554",
						"Pool {0}: RELEASE received."
						), 
						toString())
				);
		logger.debug2(
				MessageFormat.format(
						MsgHandler.getString(
								"555",
						"Pool {0}: RELEASE received:\n{1}"
						), 
						toString(),
						Helper.Threads.toDeferredStackTraceString(Thread.currentThread())
						)
				);

		// Only objects of the wrapper type are accepted; anything else, null included, is rejected
		// with IllegalArgumentException.
		if (!(conn instanceof FailureManagementConnectionWrapper)) {
			throw new IllegalArgumentException("PoolImpl.release: conn");
		}
		try {
			commonsPool.returnObject (conn);
			synchronized (stateMutex) {
				state.setLastReleaseTime (new GregorianCalendar());
			}
		}
		catch (NotBorrowedObjectException e) {}
		catch (Exception e) {
			logger.error (e.getMessage());
		}
		logger.debug(
				MessageFormat.format(
						MsgHandler.getString(
								"556",
						"Pool {0}: RELEASE ended."
						), 
						toString()
						)
				);
	}

	/**
	 * Same type check and error handling as release, but it invalidates the connection instead of
	 * returning it and leaves lastReleaseTime unchanged.
	 */
	public void discard (Connection conn) {
		logger.info(
				MessageFormat.format(
						MsgHandler.getString(
								"557",
						"Pool {0}: DISCARD received."
						), 
						toString())
				);
		logger.debug(
				MessageFormat.format(
						MsgHandler.getString(
								"558",
						"Pool {0}: DISCARD received:\n{1}"
						), 
						toString(),
						Helper.Threads.toDeferredStackTraceString(Thread.currentThread())											
						)
				);
		if (!(conn instanceof FailureManagementConnectionWrapper)) {
			throw new IllegalArgumentException("PoolImpl.discard: conn");
		}
		try {
			commonsPool.invalidateObject (conn);
		}
		catch (NotBorrowedObjectException e) {}
		catch (Exception e) {
			logger.error (e.getMessage());
		}
		logger.debug(
				MessageFormat.format(
						MsgHandler.getString(
								"559",
						"Pool {0}: DISCARD ended."
						), 
						toString()
						)
				);
	}

	/**
	 * Stored in suspensionReasons in place of a null reason, so suspend() and resume() with no
	 * argument pair up with each other.
	 */
	private Object emptyReason = new Object();
	
	/**
	 * Allowed only from RUNNING or SUSPENDED, and each reason is added to the set. Example:
	 * suspend(a) then suspend(b) needs both resume(a) and resume(b) before borrowers run again.
	 */
	public void suspend(Object reason) throws PoolClosedException {
		logger.info(
				MessageFormat.format(
						MsgHandler.getString(
								"560",
						"Pool {0}: SUSPEND {1} received."
						), 
						toString(),
						reason)
				);
		logger.debug(
				MessageFormat.format(
						MsgHandler.getString(
								"561",
						"Pool {0}: SUSPEND {1} received:\n{2}"
						), 
						toString(),
						reason,
						Helper.Threads.toDeferredStackTraceString(Thread.currentThread())											
						)
				);
		synchronized (stateMutex) {
			if (PoolState.RUNNING.equals(state.getPoolState())) {
				// Borrowers arriving from now on wait in borrow until the set empties.
				suspensionReasons.add((reason == null) ? emptyReason : reason);
				state.setPoolState (PoolState.SUSPENDED);
			}
			else if (PoolState.SUSPENDED.equals(state.getPoolState())) {
				suspensionReasons.add((reason == null) ? emptyReason : reason);
			}
			else {
				// Any other state refuses a suspension.
				throw new PoolClosedException (state.getPoolState().name());
			}
		}
		logger.info(
				MessageFormat.format(
						MsgHandler.getString(
								"562",
						"Pool {0}: SUSPEND {1} ended."
						), 
						toString(),
						reason
						)
				);
	}

	/**
	 * From STOPPED this starts the pool; from SUSPENDED it removes one reason and runs again only
	 * once none remain. RUNNING is left as is, and any other state throws PoolClosedException. In
	 * SUSPENDED, a reason never given to suspend changes nothing.
	 */
	public void resume (Object reason) throws PoolClosedException {
		logger.info(
				MessageFormat.format(
						MsgHandler.getString(
								"563",
						"Pool {0}: RESUME {1} received."
						), 
						toString(),
						reason)
				);
		logger.debug(
				MessageFormat.format(
						MsgHandler.getString(
								"564",
						"Pool {0}: RESUME {1} received:\n{2}"
						), 
						toString(),
						reason,
						Helper.Threads.toDeferredStackTraceString(Thread.currentThread())											
						)
				);
		synchronized (stateMutex) {
			if (PoolState.RUNNING.equals(state.getPoolState())) {
				//Already running.
			}
			else if (PoolState.STOPPED.equals(state.getPoolState())) {
				suspensionReasons.clear();	// those of a suspension that the stop ended
				state.setLastReleaseTime (new GregorianCalendar());
				// No notifyAll is needed here, because borrow never waits in STOPPED; it throws.
				state.setPoolState (PoolState.RUNNING);
			}
			else if (PoolState.SUSPENDED.equals(state.getPoolState())) {
				suspensionReasons.remove((reason == null) ? emptyReason : reason);
				if (suspensionReasons.isEmpty()) {
					state.setLastReleaseTime (new GregorianCalendar());
					state.setPoolState (PoolState.RUNNING);
					// Wakes every borrower waiting in the suspension loop of borrow.
					stateMutex.notifyAll();
				}
			}
			else {
				throw new PoolClosedException (state.getPoolState().name());
			}
		}
		logger.info(
				MessageFormat.format(
						MsgHandler.getString(
								"565",
						"Pool {0}: RESUME {1} ended."
						), 
						toString(),
						reason
						)
				);
	}
	
	/**
	 * Removes the shared null-reason entry, so it pairs only with the no-argument suspend.
	 */
	public void resume () throws PoolClosedException {
		resume(null);
	}
	
	/**
	 * Adds the shared null-reason entry used for null reasons.
	 */
	public void suspend () throws PoolClosedException {
		suspend(null);
	}

	/**
	 * Moves RUNNING or SUSPENDED to STOPPING and returns at once, leaving the clean-up thread to
	 * reach STOPPED later; in any other state the call does nothing.
	 */
	public void stop() {
		logger.info(
				MessageFormat.format(
						MsgHandler.getString(
								"566",
						"Pool {0}: STOP received."
						), 
						toString())
				);
		logger.debug(
				MessageFormat.format(
						MsgHandler.getString(
								"567",
						"Pool {0}: STOP received:\n{1}"
						), 
						toString(),
						Helper.Threads.toDeferredStackTraceString(Thread.currentThread())											
						)
				);
		synchronized (stateMutex) {
			if (PoolState.RUNNING.equals(state.getPoolState()) || PoolState.SUSPENDED.equals(state.getPoolState())) {
				state.setPoolState (PoolState.STOPPING);
				// Wakes suspended borrowers, which then see STOPPING and throw
				// PoolClosedException; borrows already queued are not interrupted and are left to
				// finish.
				stateMutex.notifyAll();
			}
			else {
				return;
			}
		}
		// Started after the lock is released; its first step re-checks the state under stateMutex.
		new StoppedTransitThread (PoolState.STOPPING).start();
		logger.info(
				MessageFormat.format(
						MsgHandler.getString(
								"568",
						"Pool {0}: STOP delegated."
						), 
						toString()
						)
				);
	}

	/**
	 * Like stop, but it also interrupts each thread queued in borrow and invalidates the
	 * aggregation pool before the usual clean-up, so queued borrows end early instead of running
	 * to completion.
	 */
	public void kill() {
		logger.info(
				MessageFormat.format(
						MsgHandler.getString(
								"569",
						"Pool {0}: KILL received."
						), 
						toString()
						)
				);
		logger.debug(
				MessageFormat.format(
						MsgHandler.getString(
								"570",
						"Pool {0}: KILL received:\n{1}"
						), 
						toString(),
						Helper.Threads.toDeferredStackTraceString(Thread.currentThread())																						
						)
				);
		synchronized (stateMutex) {
			if (PoolState.RUNNING.equals(state.getPoolState()) || PoolState.SUSPENDED.equals(state.getPoolState())) {
				state.setPoolState (PoolState.KILLING);
				stateMutex.notifyAll();
				// Each interrupted caller still leaves the queued count and thread set through the
				// finally block of borrow.
				Iterator iter = internalQueueReqThreads.iterator();
				while (iter.hasNext()) {
					Thread t = (Thread)iter.next();
					t.interrupt();
				}
			}
			else {
				return;
			}
		}
		new StoppedTransitThread (PoolState.KILLING) {
			public void run() {
				logger.info(
						MessageFormat.format(
								MsgHandler.getString(
										"571",
								"Pool {0}: Invalidating."
								), 
								PoolImpl.this.toString()
								)
						);
				try {
					// Invalidates the whole aggregation pool first; errors are only logged, so the
					// clean-up below still runs.
					commonsPool.invalidate();
				}
				catch (Exception e) {
					logger.error (e.getMessage());
				}
				logger.info(
						MessageFormat.format(
								MsgHandler.getString(
										"572",
								"Pool {0}: Invalidated."
								),
								PoolImpl.this.toString()
								)
						);
				// Continues with the normal wait, clear and STOPPED steps.
				super.run();
			}
		}.start();
		logger.info(
				MessageFormat.format(
						MsgHandler.getString(
								"573",
						"Pool {0}: KILL delegated."
						), 
						toString()
						)
				);
	}

	/**
	 * Finishes a stop or kill off the caller's thread. It checks that it was started in STOPPING
	 * or KILLING, spins until no connection is active and no borrow is queued, then clears the
	 * pool and sets STOPPED.
	 */
	private class StoppedTransitThread extends Thread {

		public StoppedTransitThread (PoolState state) {
			// The thread name carries the pool's toString and the state it was started for.
			super(PoolImpl.this.toString() + ": " + state + " Thread");
		}

		public void run() {
			logger.info(
					MessageFormat.format(
							MsgHandler.getString(
									"574",
							"Pool {0}: Clean up started."
							),
							PoolImpl.this.toString()
							)
					);
			synchronized (stateMutex) {
				// Any other state ends only this thread, with UnexpectedFailureException.
				if (!(PoolState.STOPPING.equals(state.getPoolState()) || PoolState.KILLING.equals(state.getPoolState()))) {
					throw new UnexpectedFailureException (getClass().getName() + " can't operate if state is " + state.getPoolState());
				}
			}
			long count;
			// Polls with yield instead of waiting on stateMutex, re-reading both counters under
			// the lock on each pass; suspended waiters are not counted because stop and kill
			// already woke them to fail.
			do {
				yield();
				synchronized (stateMutex) {
					count = state.getActiveConnCount() + state.getInternalQueueReqCount();
				}
				logger.debug(
						MessageFormat.format(
								MsgHandler.getString(
										"575",
								"Pool {0}: Clean up waiting for {1} pending callers."
								),
								PoolImpl.this.toString(),
								count
								)
						);
			}
			while (count != 0);
			logger.info(
					MessageFormat.format(
							MsgHandler.getString(
									"576",
							"Pool {0}: Cleaning up."
							), 
							PoolImpl.this.toString()
							)
					);
			try {
				// Runs only once the counts reach zero, so no connection counted as active is
				// cleared.
				commonsPool.clear();
			}
			catch (Exception e) {
				logger.error (e.getMessage());
			}
			logger.info(
						MessageFormat.format(
								MsgHandler.getString(
										"577",
								"Pool {0}: Cleaned up."
								),
								PoolImpl.this.toString()
								)
						);
			synchronized (stateMutex) {
				// From here resume can start the pool again.
				state.setPoolState (PoolState.STOPPED);
			}
			logger.info(
					MessageFormat.format(
							MsgHandler.getString(
									"578",
							"Pool {0}: Clean up ended."
							),
							PoolImpl.this.toString()
						)
			);
		}
	}
	
	/**
	 * Checks one provider by loading its factory class through the thread context class loader,
	 * creating an instance and initializing it with the provider parameters under the provider's
	 * init timeout. Every failure, Errors included, becomes PoolInvalidConfigurationException.
	 */
	private static void validateConnectionFactory(
			String connectionFactory, 
			PARContext parContext,
			long initTOut,
			String providerParameter
			) throws PoolInvalidConfigurationException {
		if (connectionFactory == null) {
			throw new PoolInvalidConfigurationException("ConnectionFactory", new NullPointerException());
		}
		ConnectionFactory factory;
		try {
			// Loads and initializes the class by name, requires it to be a ConnectionFactory
			// subclass and calls its no-argument constructor.
			factory = Class.forName(connectionFactory, true, Thread.currentThread().getContextClassLoader()).asSubclass(ConnectionFactory.class).newInstance();
		} catch (SecurityException e) {
			throw new PoolInvalidConfigurationException("ConnectionFactory", e);
		} catch (ClassNotFoundException e) {
			throw new PoolInvalidConfigurationException("ConnectionFactory", e);
		} catch (ExceptionInInitializerError e) {
			throw new PoolInvalidConfigurationException("ConnectionFactory", e);
		} catch (LinkageError e) {
			throw new PoolInvalidConfigurationException("ConnectionFactory", e);
		} catch (ClassCastException e) {
			throw new PoolInvalidConfigurationException("ConnectionFactory", e);
		} catch (InstantiationException e) {
			throw new PoolInvalidConfigurationException("ConnectionFactory", e);
		} catch (IllegalAccessException e) {
			throw new PoolInvalidConfigurationException("ConnectionFactory", e);
		} catch (RuntimeException e) {
			throw new PoolInvalidConfigurationException("ConnectionFactory", e);
		} catch (Error e) {
			throw new PoolInvalidConfigurationException("ConnectionFactory", e);
		}
		// Only the init timeout matters for this check, so the other four timeouts are passed as
		// 0; logging goes through the PAR context because this static method has no pool logger.
		FailureManagementConnectionFactoryWrapper factoryWrapper= new FailureManagementConnectionFactoryWrapper(
				new PARContextSimpleLogger(parContext),
				factory,
				initTOut,
				0L,
				0L,
				0L,
				0L
				);
		try {
			factoryWrapper.init(parContext, providerParameter);
		}
		catch (ManagedFailureException e) {
			throw new PoolInvalidConfigurationException (e.getCause());
		}
	}
	
	/**
	 * Validates pool configuration using Thread context's {@link ClassLoader}.
	 * @param config
	 * @param defaultConnectionFactory
	 * @param parContext
	 * @throws PoolInvalidConfigurationException
	 */
	private static void validateConfig (
			PoolConfigurationDescriptor config,
			String defaultConnectionFactory, 
			PARContext parContext) throws PoolInvalidConfigurationException {
		// Checks, in order, that a config is present, that it has at least one provider and that
		// its own validate passes. It then requires each provider to have a factory name or a
		// default before that factory is tried.
		if (config == null) {
			throw new PoolInvalidConfigurationException("PoolImpl.validateConfig: config==null");
		}
		if (config.getConnectionProviderConfigurations().size() <= 0) {
			throw new PoolInvalidConfigurationException("PoolImpl.validateConfig: config.connectionProviderConfigurations.size");
		}
		config.validate();
		for (PoolConnectionProviderConfigurationDescriptor c : (List<PoolConnectionProviderConfigurationDescriptor>)(List)config.getConnectionProviderConfigurations()) {
			if ((c.getConnectionFactory() == null || c.getConnectionFactory().length() == 0) &&
					(defaultConnectionFactory == null || defaultConnectionFactory.length() == 0)) {
				throw new PoolInvalidConfigurationException("PoolImpl.validateConfig: defaultConnectionFactory==null");
			}
			// An empty provider factory name falls back to defaultConnectionFactory, the same rule
			// buildCommonsPool uses.
			validateConnectionFactory (
					Helper.Strings.isEmptyString(c.getConnectionFactory())? defaultConnectionFactory: c.getConnectionFactory(),
							parContext,
							c.getInitTOut(),
							c.getProviderParameters()
			);
		}
	}
	
	/**
	 * Validates pool configuration using specified {@link ClassLoader}.
	 * <p>
	 * Use this one to acquire TCCL semantics when {@link ConnectionFactory} performs dynamic class loading
	 * via TCCL during its initialization.
	 * @param config
	 * @param cl
	 * @param defaultConnectionFactory
	 * @param parContext
	 * @throws PoolInvalidConfigurationException
	 */
	protected static void validateConfig (
			PoolConfigurationDescriptor config,
			ClassLoader cl,
			String defaultConnectionFactory, 
			PARContext parContext) throws PoolInvalidConfigurationException {
		// Installs the given loader as the thread context class loader for the whole validation
		// and restores the previous one in finally, even when validation throws.
		ClassLoader SAVED = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(cl);
		try {
			validateConfig(config, defaultConnectionFactory, parContext);
		}
		finally {
			Thread.currentThread().setContextClassLoader(SAVED);
		}
	}

	
	// Keeps the pool's active connection count in step with the ended borrows.
	private class ResMgrAggregationObjectPool extends AggregationObjectPool {

		public ResMgrAggregationObjectPool(SimpleLogger logger,
				boolean trackCommonsAggregated, boolean checkReturns) {
			super(logger, trackCommonsAggregated, checkReturns);
		}

		/**
		 * Lowers activeConnCount only when the parent found and removed a borrow track, so an
		 * object that was never tracked leaves the count alone.
		 */
		protected AggregatedObjectPool removeBorrowTrack(Object borrow) throws NullPointerException {
			AggregatedObjectPool res = super.removeBorrowTrack(borrow);
			if (res != null) {
				synchronized (stateMutex) {
					state.setActiveConnCount(state.getActiveConnCount() - 1);
				}
			}
			return res;
		}

	}
	
	/**
	 * Sub-pool type created for each provider in buildCommonsPool.
	 */
	private class ResMgrAggregatedSelfManagedGenericObjectPool extends AggregatedSelfManagedGenericObjectPool {

		public ResMgrAggregatedSelfManagedGenericObjectPool(SimpleLogger logger,
				PoolableObjectFactory factory, SelfManagedGenericObjectPool.Config config,
				AggregationObjectPool parentPool) {
			super(logger, factory, config, parentPool);
		}

		public void close() throws Exception {
			super.close();
			//Disabling self management because the parent pool can be closed already.
			setTimeBetweenCleanUpRunsMillis(-1);
			setTimeBetweenEvictionRunsMillis(-1);
			setTimeBetweenExpropriationRunsMillis(-1);
		}
	}
	
	/**
	 * Creates the aggregation pool and adds one sub-pool per provider, in the map order returned
	 * by createBeans, with priorities 0, 1, 2 and so on in that order. Each sub-pool gets a
	 * factory loaded through the given class loader. The factory is wrapped for failure management
	 * with all five provider timeouts and initialized before the sub-pool is added.
	 */
	private AggregationObjectPool buildCommonsPool(
			ClassLoader cl, 
			PARContext parContext, 
			String defaultConnectionFactory, 
			PoolConfigurationDescriptor config, 
			SimpleLogger logger
			) throws PoolInvalidConfigurationException {
		
		// The subclass keeps activeConnCount in step with the borrow tracks the aggregation pool
		// removes.
		AggregationObjectPool aop = new ResMgrAggregationObjectPool (logger, true, true);
		PoolConnectionProviderConfigurationBeanFactory beanFac = new PoolConnectionProviderConfigurationBeanFactory(logger);
		Iterator iter = beanFac.createBeans (config.getConnectionProviderConfigurations()).values().iterator();
		int priority = 0;
		while (iter.hasNext()) {
			PoolConnectionProviderConfigurationBean bConn = (PoolConnectionProviderConfigurationBean)iter.next();
			SelfManagedGenericObjectPool.Config commonsConfig = toCommonsPoolConfig(config, bConn.getWrapped());
			ConnectionFactory factory;
			try {
				// Loads the factory directly through cl, whereas validation sets cl as the thread
				// context class loader around its own loading.
				factory =
					Class.forName(Helper.Strings.isEmptyString(bConn.getConnectionFactory())? defaultConnectionFactory: bConn.getConnectionFactory(), true, cl)
					.asSubclass(ConnectionFactory.class).newInstance();
			}
			catch (RuntimeException e) {
				throw new PoolInvalidConfigurationException(e);
			} catch (Error e) {
				throw new PoolInvalidConfigurationException(e);
			} catch (InstantiationException e) {
				throw new PoolInvalidConfigurationException(e);
			} catch (IllegalAccessException e) {
				throw new PoolInvalidConfigurationException(e);
			} catch (ClassNotFoundException e) {
				throw new PoolInvalidConfigurationException(e);
			}
			FailureManagementConnectionFactoryWrapper connectionFactoryWrapper = new FailureManagementConnectionFactoryWrapper(
					logger,
					factory,
					bConn.getInitTOut(),
					bConn.getCreationTOut(),
					bConn.getVerificationTOut(),
					bConn.getCleanDestructionTOut(),
					bConn.getForcedDestructionTOut());
			try {
				// Initialization failures surface as PoolInvalidConfigurationException carrying
				// the wrapped cause.
				connectionFactoryWrapper.init(parContext, bConn.getProviderParameters());
			}
			catch (ManagedFailureException e) {
				throw new PoolInvalidConfigurationException (e.getCause());
			}
			ConnectionFactoryWrapper cpfw = new ConnectionFactoryWrapper (connectionFactoryWrapper);
			
			// Registered under the provider's default key, the same key setConfiguration uses to
			// find the sub-pool again; the aggregation pool is passed in as its parent.
			aop.addPool (bConn.getDefaultKeyValue(),
					AggregationObjectPool.wrap(
							new ResMgrAggregatedSelfManagedGenericObjectPool (
									logger,
									cpfw, 
									commonsConfig, 
									aop
									)
							),
					priority);
			priority++;
		}
		return aop;
	}


	
	/**
	 * Maps one provider's settings onto the sub-pool settings. For example, MaxConnections 10
	 * gives maxActive 10 and maxIdle 10, and an idle timeout of 60000 ms sets both the hard and
	 * the soft idle eviction threshold to 60000.
	 */
	private static SelfManagedGenericObjectPool.Config toCommonsPoolConfig(
			PoolConfigurationDescriptor pool,
			PoolConnectionProviderConfigurationDescriptor conn) {
		SelfManagedGenericObjectPool.Config result = new SelfManagedGenericObjectPool.Config();
		//Borrow parameters.
		result.maxActive = conn.getMaxConnections().intValue();
		// Exhausted sub-pools block, bounded by maxWait, which is the same borrowing timeout that
		// bounds the delegated borrow.
		result.whenExhaustedAction = SelfManagedGenericObjectPool.WHEN_EXHAUSTED_BLOCK;
		result.maxWait = pool.getBorrowingTimeout();
		result.testOnBorrow = true;
		//Maintenance parameters.
		result.maxIdle = result.maxActive;
		result.timeBetweenEvictionRunsMillis = 0;	//disable.
		result.testWhileIdle = false;
		result.numTestsPerEvictionRun = 1;
		result.minEvictableIdleTimeMillis = conn.getIdleConnTimeout();
		result.minIdle = 0;
		result.softMinEvictableIdleTimeMillis = result.minEvictableIdleTimeMillis;
		//Abnormal states parameters.
		result.timeBetweenExpropriationRunsMillis = 0; //disable.
		result.minExpropriatableActiveTimeMillis = conn.getInUseConnTimeout();
		result.numInvalidationsPerExpropriationRun = 1;
		// The clean-up period comes from the provider's cleanup delay;
		// ResMgrAggregatedSelfManagedGenericObjectPool.close later sets it to -1.
		result.timeBetweenCleanUpRunsMillis = conn.getCleanupDelay();
		return result;
	}

	/**
	 * Closes the aggregation pool when the object is finalized and rethrows any failure as
	 * PoolingException; when the garbage collector is the caller, the JVM ignores that exception.
	 */
	@Override
	public void finalize() throws PoolingException {
		try {
			commonsPool.close();
			super.finalize();
		} catch (Throwable e) {
			throw new PoolingException(PoolingException.UNKNOWN_REASON, "Error while closing pool", e);
		}
	}

	/**
	 * Returns the live aggregation pool itself, read without stateMutex; setConfiguration replaces
	 * it whenever it rebuilds.
	 */
	public AggregationObjectPool getAggregationPool() {
		return commonsPool;
	}

	/**
	 * Reads the name and state without the lock, so it can be called from log lines and thread
	 * names in any context; a running pool named P prints as P[RUNNING].
	 */
	public String toString() {
		final String format = "{0}[{1}]";
		return MessageFormat.format(format, getLocalConfiguration().getPoolName(), getLocalPoolStatus().getPoolState());
	}

}
