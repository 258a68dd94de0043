/*
 * Runs the atomic tasks of deployed plug-ins inside XA transactions, and holds database-backed
 * resource locks that are shared between cluster nodes and handed from one waiting thread to the
 * next. runServiceRemoteObject does one call in this order: get the plug-in instance from the
 * deployment adapter, find its task_ method by reflection, store the task and take the lock in the
 * system database, invoke through the pool manager, then release the lock and store the final task
 * state. Transactions live in the XIDs map under their string form, and the XA entry points find
 * them there. Waiting threads park on Lock objects kept in suspendTable or lockingTable. Resume,
 * discard, lock release notifications and killJob wake them, and the isSuspended and isDiscarded
 * flags decide what a woken thread does next. Keep-alive events (suspend, resume, discard,
 * takeover, node up and down) and the pool and log-search management calls enter through the
 * public methods.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.deployment.ScriptDeployerFactory;
import com.hp.ov.activator.deployment.adapter.Cacheable;
import com.hp.ov.activator.deployment.adapter.DeploymentAdapter;
import com.hp.ov.activator.log.LogQueueEntry;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolID;
import com.hp.ov.activator.pooling.data.PoolInstanceInfo;
import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.AtomicServices;
import com.hp.ov.activator.resmgr.ConcreteActivationResult;
import com.hp.ov.activator.resmgr.ConcreteImmutableExecutionDescriptor;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.XidSerial;
import com.hp.ov.activator.resmgr.XIDStates;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.exception.RMConfigException;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.exception.RMDiscardException;
import com.hp.ov.activator.resmgr.exception.RMDiscardedException;
import com.hp.ov.activator.resmgr.exception.RMJobKilledException;
import com.hp.ov.activator.resmgr.exception.RMLockNotFoundException;
import com.hp.ov.activator.resmgr.exception.RMSuspendedException;
import com.hp.ov.activator.resmgr.exception.RMThreadNotFoundException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolIllegalConfigurationChangeException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolAlreadyCreatedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolNotCreatedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolNotFoundException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolRunningException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.RemoteObjectException;
import com.hp.ov.activator.resmgr.par.AtomicTaskStateSaver;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.DoneRequestor;
import com.hp.ov.activator.resmgr.par.PARPlugin;
import com.hp.ov.activator.resmgr.par.PluginException;
import com.hp.ov.activator.resmgr.par.TransactionStateSaver;
import com.hp.ov.activator.resmgr.rmi.HPIAResourceManager;
import com.hp.ov.activator.resmgr.utils.ResMgrUtils;
import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.servicebuilder.model.PAR;
import com.hp.ov.activator.util.ActivatorUtils;
import com.hp.ov.activator.util.ExceptionUtils;
import com.hp.ov.activator.util.Lock;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.transaction.xa.XAException;

/**
 * The management-bean interface exposes the public operations below. Every instance has its own
 * lock monitor thread, running from construction on.
 */
public class ResMgr implements ResMgrMBean
{
	/**
	 * Milliseconds the shutdown hook sleeps between checks for open transactions.
	 */
	private static final int SHUTDOWN_DELAY = 500;
	/**
	 * XID string form to transaction context. Access goes through the map's own monitor, except
	 * isActive and getOpenTransactionCount, which read its size without it.
	 */
	private final HashMap<String, XID> XIDs;
	/**
	 * Thread name to the Lock that thread waits on in doLocking until the resource lock is handed
	 * to it. wakeUpRMIThread, wakeUpLockWaitingThreads and releaseAndDeleteLock remove entries.
	 */
	private ConcurrentHashMap<String, Lock> lockingTable;
	/**
	 * Thread name to the Lock a thread parks on in suspendThread. Entries are never removed one by
	 * one; wakeUpSuspendedThreads unblocks every entry and then clears the whole table.
	 */
	private HashMap<String, Lock> suspendTable;
	/**
	 * Threads currently inside invokeAtomicTask, keyed by thread name. discard interrupts all of
	 * them, killJob interrupts the one running a killed job, and the thread removes itself in the
	 * finally block of runServiceRemoteObject.
	 */
	private HashMap<String, Thread> runningThreads;
	/**
	 * Entries are exact task names or prefixes ending in "*". Set from configuration at
	 * construction and replaced on reload.
	 */
	private String[] disabledAtomicTasks;
	/**
	 * Milliseconds a disabled task sleeps before reporting success. Values of zero or less mean no
	 * sleep.
	 */
	private int disabledTaskDelay;
	private final Logger log;
	private final DeploymentAdapter deploymentAdapter;
	private final UIDGenerator uidGenerator;
	/**
	 * Replaced as a whole by reloadConfiguration. Code that reads it twice may therefore see two
	 * different objects.
	 */
	RMConfiguration rmConfig;
	/**
	 * True until the first resume. It makes that first resume delete this host's locks and recover
	 * transactions even when keepAliveFlag is false.
	 */
	private boolean resume_on_startup = true;

	//Keep Alive related variables
	private boolean isSuspended = true;
	/**
	 * Set by discard and cleared at the end of resume. Threads woken from a suspend or lock wait
	 * read it to decide whether to give up with a DISCARDED result.
	 */
	private boolean isDiscarded = false;
	/**
	 * Node name to a cached RMI stub of that node's resource manager. The stub is pinged before
	 * each reuse, and nodeDown drops it.
	 */
	private ConcurrentHashMap<String, HPIAResourceManager> remoteSessions;
	/**
	 * Thread name to the lock row bean that thread inserted in doLocking. It stays here from lock
	 * request until release, so killJob and changePriority can find the job's lock and its status.
	 */
	private ConcurrentHashMap<String, ResourceLockBean> runningResourceBeans;
	/**
	 * Path name under which a remote resource manager is looked up; getResMgrBindingURI puts it
	 * into the rmi URI.
	 */
	private static String resMgrRMIName = "HPIAResourceManager";
	/**
	 * Background thread that retries lock notifications that failed. A lock row is given to it by
	 * renaming the row's thread name to MONITOR_THREAD_NAME.
	 */
	private RMLockMonitor monitorThread;
	/**
	 * Threads that have left the plug-in call but have not yet released their lock and stored the
	 * task state. Together with runningThreads, it tells waitTillAllThreadsAreCompleted whether
	 * work is still active.
	 */
	private HashMap<String, Thread> threadsLocksToBeReleased;
	private Object suspendWaitObject = new Object(); // Used by an operator suspend to wait till
	                                                 // all active threads have been finished processing
	private boolean isOperatorSuspend = false;

	/**
	 * The largest int value as a string. Each transaction recovered by recoverTransactions gets
	 * this priority.
	 */
	private static final String TAKEOVER_PRIORITY = Integer.toString(Integer.MAX_VALUE);
	/**
	 * Thread name written into lock rows handed to the monitor thread, and the name given to that
	 * thread.
	 */
	private static final String MONITOR_THREAD_NAME = "Monitor Thread";
	/**
	 * Ids of killed jobs. runServiceRemoteObject checks it before running, doLocking after a lock
	 * wait, and the candidate queries use it to skip these jobs. removeXID and checkStatus remove
	 * ids again.
	 */
	private Vector<Long> killedJobs;

	private static HashMap<String, Logger> pluginLogger;

	/** Initial capacity of the concurrent hash map of node ports */
	static final int NODE_PORT_INITIAL_CAPACITY = 32;
	/** Load factor of the concurrent hash map of node ports */
	static final float NODE_PORT_LOAD_FACTOR = 0.75f;
	/** Concurrency level of the concurrent hash map of node ports */
	static final int NODE_PORT_CONCURRENCY_LEVEL = 1;

	/** Maps node names to ResMgr URIs */
	private ConcurrentHashMap<String, URI> nodeToResMgr = new ConcurrentHashMap<String, URI>(NODE_PORT_INITIAL_CAPACITY,
	                NODE_PORT_LOAD_FACTOR, NODE_PORT_CONCURRENCY_LEVEL);

	/**
	 * Every plug-in invocation and every pool operation goes through this manager. Suspend,
	 * resume, discard, takeover and shutdown are forwarded to it.
	 */
	private PoolManager poolManager;

	/**
	 * Log entries gathered for log search, drained by getLogSearchItems. Loggers get it only when
	 * indexed logging is configured. It stays null until setQueue is called.
	 */
	private LinkedBlockingQueue<LogQueueEntry> queue;	

	/**
	 * Builds empty tables and reads the disabled-task settings from the given configuration, then
	 * starts the lock monitor thread at the configured interval. isSuspended starts true, so any
	 * task call parks until resume or checkDBConnection clears it.
	 */
	public ResMgr(final Logger log, final DeploymentAdapter deploymentAdapter, final ScriptDeployerFactory scriptDeployerFactory,
	              final PoolManager poolManager, final RMConfiguration rmConfig)
	{
		this.rmConfig = rmConfig;
		this.XIDs = new HashMap<String, XID>();
		this.log = log;
		this.lockingTable = new ConcurrentHashMap<String, Lock>();
		this.uidGenerator = new UIDGenerator();
		this.disabledAtomicTasks = rmConfig.getDisabledTasks();
		this.disabledTaskDelay = rmConfig.getDisabledTaskDelay();
		this.deploymentAdapter = deploymentAdapter;
		this.suspendTable = new HashMap<String, Lock>();
		this.runningThreads = new HashMap<String, Thread>();
		this.threadsLocksToBeReleased = new HashMap<String, Thread>();
		this.remoteSessions = new ConcurrentHashMap<String, HPIAResourceManager>();
		this.runningResourceBeans = new ConcurrentHashMap<String, ResourceLockBean>();
		this.killedJobs = new Vector<Long>();

		// The monitor is given this instance before the constructor finishes, and it is started at
		// once.
		this.monitorThread = new RMLockMonitor(this, log, ResMgr.MONITOR_THREAD_NAME, rmConfig.getLockMonitorThreadInterval());
		this.monitorThread.start();

		this.poolManager=poolManager;

		// Recover gets this logger so its static recovery helpers log to the same place.
		_logDisabledTasks();
		Recover.setLog(this.log);

	}

	/**
	 * Writes one info entry for each disabled task, then one for the delay. Nothing is logged when
	 * the list is null or empty.
	 */
	private void _logDisabledTasks()
	{
		if (this.disabledAtomicTasks != null && this.disabledAtomicTasks.length > 0)
		{
			for (int i = 0; i < this.disabledAtomicTasks.length; i++)
			{
				this.log.enqueueAll(2, 0, "ResMgr.ResMgr", 1, null,
				                    MessageFormat.format(MsgHandler.getString("229", "Disabled atomic tasks: {0}"),
				                                         disabledAtomicTasks[i]));
			}
			this.log.enqueueAll(2, 0, "ResMgr.ResMgr", 1, null,
			                    MessageFormat.format(MsgHandler.getString("230", "Disabled atomic task delay set to: {0}"),
			                                         Integer.toString(this.disabledTaskDelay)));
		}
	}

	/**
	 * Logs a message, prefixing the xid string with the job id if the XID is known.
	 *
	 * @param level      log level
	 * @param sourceName calling object.method
	 * @param xidStr     xid string (may be null if no XID in method)
	 * @param msg        log msg
	 */
	private void log(final int level, final String sourceName, final String xidStr, final String msg)
	{
		// Looks the string up in the XIDs table so the job id can be shown. For a known XID of job
		// 42 the logged xid becomes "Job Id: 42. " followed by the string; unknown strings and
		// null are logged as given.
		XID xid = null;
		// embed job# into xid str if known
		String logXid = xidStr;
		if (xidStr != null)
		{
			xid = getXID(xidStr);
			if (xid != null)
				logXid = "Job Id: " + xid.getJobId() + ". " + xidStr;
		}
		this.log.enqueue(level, 0, sourceName, -1, logXid, msg);
	}

	/**
	 * The wrappers pass these numeric levels: error 0, warning 1, info 2, debug 3, debug2 4.
	 */
	private void logInfo(final String sourceName, final String xidStr, final String msg)
	{
		log(2, sourceName, xidStr, msg);
	}

	private void logWarning(final String sourceName, final String xidStr, final String msg)
	{
		log(1, sourceName, xidStr, msg);
	}

	private void logDebug(final String sourceName, final String xidStr, final String msg)
	{
		log(3, sourceName, xidStr, msg);
	}

	private void logDebug2(final String sourceName, final String xidStr, final String msg)
	{
		log(4, sourceName, xidStr, msg);
	}

	private void logError(final String sourceName, final String xidStr, final String msg)
	{
		log(0, sourceName, xidStr, msg);
	}


	/**
	 * Registers a JVM shutdown hook. It logs, destroys the general-pool plug-ins, then sleeps 500
	 * ms at a time for as long as any XID is still registered. An interrupt also ends the wait.
	 * The final log is flushed only after that.
	 */
	public void addGracefulShutdownHook()
	{
		Thread cleanupThread = new Thread()
		{
			public void run()
			{
				ResMgr.this.performShuttingdownLog();
				performPluginDestroy();
				// The loop sleeps first and checks afterwards, so even with no open transactions
				// the hook waits at least one interval.
				while (true)
				{
					try
					{
						Thread.sleep(SHUTDOWN_DELAY);
					}
					catch (InterruptedException ex)
					{
						// assume this should terminate the wait
						break;
					}
					if (!isActive())
						break;
				}
				ResMgr.this.performShutdownLog();
			}
		};
		Runtime.getRuntime().addShutdownHook(cleanupThread);
	}

	/**
	 * Puts the action code in front of the string arguments so the array matches a task_ method
	 * declared as (int, String...). For example, action 1 with args {"a","b"} becomes {1, "a",
	 * "b"}.
	 */
	private Object[] getCompleteAtomicTaskParams(int actionCode, String[] atomicServiceArgs)
	{
		// Extend the array with 1 place to insert the action as the first parameter
		Object[] objectArrayParams = new Object[atomicServiceArgs.length + 1];
		objectArrayParams[0] = new Integer(actionCode);
		for (int i = 0; i < atomicServiceArgs.length; i++)
		{
			objectArrayParams[i + 1] = atomicServiceArgs[i];
		}
		return objectArrayParams;
	}

	/**
	 * The action is always at position 0 of an array built by getCompleteAtomicTaskParams.
	 */
	public Integer getActionFromCompleteAtomicTaskParams(Object[] objectArrayParams)
	{
		return (Integer) objectArrayParams[0];
	}

	/**
	 * Drops the action at position 0. For example, {1, "a", "b"} gives {"a", "b"}. Any element
	 * after the first that is not a String fails the cast.
	 */
	public String[] getAtomicTaskParams(Object[] objectArrayParams)
	{
		String[] stringParams = new String[objectArrayParams.length - 1];
		for (int i = 0; i < stringParams.length; i++)
		{
			stringParams[i] = (String) objectArrayParams[i + 1];
		}
		return stringParams;
	}

	/**
	 * Entry point for calls that are not redirected. A RemoteObjectException from the shared path
	 * can only mean a misrouted call, so it becomes an ERROR descriptor.
	 */
	public ExecutionDescriptor runService(final int action, final String taskName, final String[] args, final XID xid,
	                                      final AtomicTaskStateSaver atomicTaskStateSaver,
	                                      final TransactionStateSaver transactionSnapshot, final DoneRequestor doneRequestor,
	                                      final DataUploader dataUploader, final int initialState, final int finalState)
	{
		try
		{
			return this.runServiceRemoteObject(action, taskName, args, xid, atomicTaskStateSaver, transactionSnapshot,
			                                   doneRequestor, dataUploader, initialState, finalState);
		}
		catch (RemoteObjectException ex)
		{
			return new ExecutionDescriptor(ExecutionDescriptor.ERROR, MsgHandler.getString("528",
			                               "A non redirected execAction should not be called as redirected."));
		}
	}


	/**
	 * Central execution path: kill check, suspend parking, plug-in lookup, reflection lookup, task
	 * store and lock, invocation, then lock release and state update. Every early exit gives the
	 * plug-in instance back. Outcomes that must not be retried, such as discards, carry the
	 * DISCARDED minor code. Redirected XIDs skip the store, lock and release steps.
	 */
	public ExecutionDescriptor runServiceRemoteObject(final int action, final String taskName, final String[] args, final XID xid,
	                final AtomicTaskStateSaver atomicTaskStateSaver, final TransactionStateSaver transactionSnapshot,
	                final DoneRequestor doneRequestor, final DataUploader dataUploader, final int initialState, final int finalState)
	throws RemoteObjectException
	{
		String currentThreadName = Thread.currentThread().getName();
		// Only a DO_AND_CHECK call of a killed job is refused here; calls with any other action
		// still go ahead.
		synchronized (this.killedJobs)
		{
			if (this.killedJobs.contains(new Long(xid.getJobId())) && action == PARPlugin.DO_AND_CHECK)
			{
				String msg = MessageFormat.format(MsgHandler.getString("454",
				                                  "Aborting Thread {0} for the Atomic Task {1} for Job ID {2} as job was killed"),
				                                  currentThreadName, taskName, xid.getJobId());
				this.logInfo("ResMgr.runService", xid.toString(), msg);
				return new ExecutionDescriptor(ExecutionDescriptor.ERROR, msg);
			}
		}

		String errMsg;
		String xidInfo = xid.toString();

		logInfo("ResMgr.runService", xidInfo, "Atomic Task - " + AtomicServices.AS2String(taskName, args) + "; Priority - " + xid.getPriority() + "; Job ID - " + xid.getJobId() + "; Workflow Name - " + xid.getWorkflowName() + "; Thread - " + currentThreadName);
		// A test setting: a non-zero value delays every task call by that many milliseconds. An
		// interrupt during the delay is swallowed.
		int sleepInterval = rmConfig.getTestSleepInterval();
		if (sleepInterval != 0)
		{
			try
			{
				logDebug2("ResMgr.runService", xidInfo, "Job ID - " + xid.getJobId() + "; Thread " + currentThreadName + " sleeping for " + sleepInterval + " ms");
				Thread.sleep(sleepInterval);
			}
			catch (InterruptedException ie)
			{
			}
		}
		// While suspended, the thread parks in suspendThread. After a discard it returns
		// DISCARDED; after a resume it carries on with the task.
		if (this.isSuspended)
		{
			errMsg = MessageFormat.format(MsgHandler.getString("231",
			                              "Resource Manager Suspended while executing atomic task {0} for Job ID {1} : Parking Thread {2}"),
			                              taskName, xid.getJobId(), currentThreadName);
			logInfo("ResMgr.runService", xidInfo, errMsg);
			if (suspendThread(currentThreadName))
			{
				errMsg = MessageFormat.format(MsgHandler.getString("232", "Thread {0} for Job {1} discarded by KeepAlive"),
				                              currentThreadName, xid.getJobId());
				return new ExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.DISCARDED, null, null, errMsg);
			}
		}

		Object[] resultObj;
		try
		{
			// The returned array holds the real task id at 0, the PAR at 2, the plug-in at 3, its
			// class loader at 4 and the cacheable instance at 5. Position 1 is not read here.
			resultObj = getAtomicObject(taskName, xid, atomicTaskStateSaver, transactionSnapshot, doneRequestor, dataUploader, currentThreadName);
		}
		catch (SQLException se)
		{
			errMsg = MessageFormat.format(MsgHandler.getString("233", "SQLException during plug-in initialization for atomic task {0} for Job ID {1} : {2}"), taskName, xid.getJobId(), se.toString());
			logError("ResMgr.runService", xidInfo, errMsg);
			return new ExecutionDescriptor(ExecutionDescriptor.ERROR, errMsg);
		}
		catch (RMDiscardException rme)
		{
			errMsg = MessageFormat.format(MsgHandler.getString("234", "Discarding thread during plug-in initialization for atomic task {0} for Job ID {1} : {2}"), taskName, xid.getJobId(), rme.toString());
			logError("ResMgr.runService", xidInfo, errMsg);
			return new ExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.DISCARDED, null, null, errMsg);
		}
		catch (Exception e)
		{
			errMsg = MessageFormat.format(MsgHandler.getString("235", "Exception during plug-in initialization for atomic task {0} for Job ID {1} : {2}"), taskName, xid.getJobId(), e.toString());
			logError("ResMgr.runService", xidInfo, errMsg);
			return new ExecutionDescriptor(ExecutionDescriptor.ERROR, errMsg);
		}
		// A null lookup means no deployed PAR offers this task. Unlike the other failures, this
		// one is reported as CONSISTENT, with empty output strings.
		if (resultObj == null)
		{
			errMsg = MessageFormat.format(MsgHandler.getString("236", "Atomic Task {0} for Job ID {1} was not found by the Resource Manager, please verify the PAR has been deployed"), taskName, xid.getJobId());
			logError("ResMgr.runService", xid.toString(), errMsg);
			return new ExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.CONSISTENT, "", "", errMsg);
		}

		String actualTaskId = (String) resultObj[0];
		PAR par = (PAR) resultObj[2];
		PARPlugin parPlugin = (PARPlugin) resultObj[3];
		ClassLoader classLoader = (ClassLoader) resultObj[4];
		Cacheable obj = (Cacheable) resultObj[5];
		Object[] parameters = getCompleteAtomicTaskParams(action, args);

		//Use reflection to invoke the method with the same name as taskId
		Class[] stringArray = new Class[parameters.length];
		// The parameter types mirror the complete parameters. For two arguments the method looked
		// up is task_X(int, String, String), so the argument count must match the plug-in's
		// declaration exactly.
		stringArray[0]= int.class;
		for (int i = 1; i < stringArray.length; i++)
			stringArray[i] = String.class;
		Method atomicTaskMethod = null;
		try
		{
			// getMethod only finds public methods, including inherited ones, of the plug-in's
			// runtime class.
			atomicTaskMethod = parPlugin.getClass().getMethod("task_" + actualTaskId, stringArray);
		}
		catch (NoSuchMethodException oNSM)
		{
			// send log message in event viewer
			errMsg = MessageFormat.format(MsgHandler.getString("113",
			                              "Unable to find method task_{0} for Job ID {1} : {2}. Please verify the method task_{0} exists in your plugin, and that the number of parameters you have supplied, {3}, is correct"),
			                              actualTaskId, xid.getJobId(), oNSM, new Integer(stringArray.length - 1));
			logError("ResMgr.runService", xidInfo, errMsg);
			// The instance goes back to the adapter before returning. Each later exit that comes
			// before the invocation does the same.
			releasePlugin(xid, obj);
			return new ExecutionDescriptor(ExecutionDescriptor.ERROR, errMsg);
		}

		// Null when the PAR is declared without locking. Otherwise it holds the PAR's string form
		// followed by the locking argument values.
		ArrayList<String> lockArgs = getLockingArgs(par, parameters);
		// A lock is requested only when lock args exist and the XID does not ask to ignore them.
		// The same test guards storeAtomicTaskAndGetLock and releaseLockAndUpdateATS.
		if (lockArgs != null && !xid.getIgnoreLockArg())
		{
			logInfo("ResMgr.runService", xidInfo, MessageFormat.format(MsgHandler.getString("456",
			                                                           "Locking Args for Job ID {0} and Atomic Task {1} : {2}; Lock Count : {3}"), xid.getJobId(), taskName, lockArgs.toString(), Integer.valueOf(par.getLockCount())));
		}
		else
		{
			String ignoreLockArgStr = "false";
			if (xid.getIgnoreLockArg()) ignoreLockArgStr = "true";
			logInfo("ResMgr.runService", xidInfo, MessageFormat.format(MsgHandler.getString("529", "No Lock is required for Job ID {0} - Atomic Task {1}. IgnoreLockArg is set to {2}"), xid.getJobId(), taskName, ignoreLockArgStr));
		}

		// Redirected calls skip storing the task and locking. The matching release in the finally
		// block is skipped as well.
		if (!xid.isRedirected())
		{
			try
			{
				// This can block for a long time: it waits for the lock and parks the thread while
				// the database is unreachable or the manager is suspended.
				storeAtomicTaskAndGetLock(action, currentThreadName, taskName, args, initialState, lockArgs, par.getLockCount(), xid);
			}
			catch (SQLException e)
			{
				errMsg = MessageFormat.format(MsgHandler.getString("238", "Got SQLException in storeAtomicTaskAndGetLock for Atomic Task {0} for Job ID {1}"), actualTaskId, xid.getJobId());
				releasePlugin(xid, obj);
				logError("ResMgr.runService", xidInfo, errMsg);
				return new ExecutionDescriptor(ExecutionDescriptor.ERROR, errMsg);
			}
			catch (RMDiscardException rme)
			{
				errMsg = MessageFormat.format(MsgHandler.getString("239", "Discarding Thread {0} for the Atomic Task {1} for Job ID {2}"), currentThreadName, actualTaskId, xid.getJobId());
				logInfo("ResMgr.runService", xidInfo, errMsg);
				releasePlugin(xid, obj);
				return new ExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.DISCARDED, null, null, errMsg);
			}
			catch (RMJobKilledException jke)
			{
				errMsg = MessageFormat.format(MsgHandler.getString("454", "Aborting Thread {0} for the Atomic Task {1} for Job ID {2} as job was killed"), currentThreadName, actualTaskId, xid.getJobId());
				logInfo("ResMgr.runService", xidInfo, errMsg);
				// For a killed job the lock row is deleted without notifying a next waiter
				// (release false), because this thread never ran the task.
				releaseAndDeleteLock(xid, currentThreadName, false);
				releasePlugin(xid, obj);
				return new ExecutionDescriptor(ExecutionDescriptor.ERROR, errMsg);
			}
		}

		// run the atomic task
		ExecutionDescriptor result = null;
		synchronized (this.runningThreads)
		{
			logDebug2("ResMgr.runService", xidInfo, "Inserting Thread " + currentThreadName + " for Job ID " + xid.getJobId() + " from the runningThreads storage");
			// Registered before the invocation so discard and killJob can interrupt the thread
			// while the plug-in runs.
			this.runningThreads.put(currentThreadName, Thread.currentThread());
		}
		try
		{
			result = invokeAtomicTask(taskName, xid, dataUploader, atomicTaskMethod, parPlugin, parameters, classLoader);
		}
		catch (InterruptedException e)
		{
			// Tells a kill apart from other interrupts by checking the kill list, so the message
			// and the lock handling fit the cause.
			boolean killedJob = false;
			synchronized (this.killedJobs)
			{
				if (this.killedJobs.contains(new Long(xid.getJobId())))
				{
					killedJob = true;
				}
			}
			if (!killedJob)
				errMsg = MessageFormat.format(MsgHandler.getString("240", "Atomic Task {0} for Job ID {1} is interrupted. Returning Error!"), taskName, xid.getJobId());
			else
				errMsg = MessageFormat.format(MsgHandler.getString("457", "Atomic Task {0} for Job ID {1} is interrupted as job was killed. Returning Error!"), taskName, xid.getJobId());
			logInfo("ResMgr.runService", xidInfo, errMsg);
			if (killedJob)	// the plug-in instance is given back once, in finally
			{
				if (!xid.isRedirected())
				{
					// A killed running job passes its lock on to the next waiter (release true)
					// and leaves runningThreads at once.
					releaseAndDeleteLock(xid, currentThreadName, true);
				}
				synchronized (this.runningThreads)
				{
					this.runningThreads.remove(currentThreadName);
				}
			}
			// When the interrupt flag is still set, the finally block below returns its own
			// descriptor, and that return replaces the one made here.
			if (this.isDiscarded)
			{
				return new ExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.DISCARDED, null, null, errMsg);
			}
			else
			{
				return new ExecutionDescriptor(ExecutionDescriptor.ERROR, errMsg);
			}
		}
		finally
		{
			releasePlugin(xid, obj);
			// Removal is done in every case. Otherwise discard or killJob could later interrupt
			// this pooled thread while it does unrelated work.
			synchronized (this.runningThreads)
			{
				logDebug2("ResMgr.runService", xidInfo, "Removing Thread " + currentThreadName + " for Job ID " + xid.getJobId() + " from the runningThreads storage");
				this.runningThreads.remove(currentThreadName);
			}
			// An interrupted thread returns here, before the lock release and state update below.
			// When a discard is in progress, the result is marked DISCARDED.
			if (Thread.currentThread().isInterrupted())
			{
				if (this.isDiscarded)
				{
					return new ExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.DISCARDED, null, null, MsgHandler.getString("241", "Thread Interrupted!"));
				}
				else
				{
					return new ExecutionDescriptor(ExecutionDescriptor.ERROR, MsgHandler.getString("241", "Thread Interrupted!"));
				}

			}
			synchronized (this.threadsLocksToBeReleased)
			{
				logDebug2("ResMgr.runService", xidInfo, "Inserting Thread " + currentThreadName + " for Job ID " + xid.getJobId() + " into the threadsLocksToBeReleased storage");
				// The thread counts as active until its lock is released, so an operator suspend
				// waiting in waitTillAllThreadsAreCompleted does not go on early.
				this.threadsLocksToBeReleased.put(currentThreadName, Thread.currentThread());
			}
			//Release locks and update atomic tasks.
			if (!xid.isRedirected())
			{
				try
				{
					// When the invocation left no descriptor, for example because it threw, the
					// stored state uses a placeholder ERROR descriptor so the state update still
					// has codes to write.
					releaseLockAndUpdateATS(lockArgs, currentThreadName, finalState, xid, (result == null ? new ExecutionDescriptor(ExecutionDescriptor.ERROR, MsgHandler.getString("530", "Redirected")) : result));
				}
				catch (SQLException e)
				{
					errMsg = MessageFormat.format(MsgHandler.getString("458", "Got SQLException in releaseLockAndUpdateATS for the Atomic Task {0} for Job ID {1}"), actualTaskId, xid.getJobId());
					synchronized (this.threadsLocksToBeReleased)
					{
						logDebug2("ResMgr.runService", xidInfo, "Removing Thread " + currentThreadName + " from the threadsLocksToBeReleased storage");
						this.threadsLocksToBeReleased.remove(currentThreadName);
					}
					return new ExecutionDescriptor(ExecutionDescriptor.ERROR, errMsg);
				}
				catch (RMDiscardException rme)
				{
					errMsg = MessageFormat.format(MsgHandler.getString("243", "Discarding Thread {0} for the Atomic Task {1}"), currentThreadName, actualTaskId);
					synchronized (this.threadsLocksToBeReleased)
					{
						logDebug2("ResMgr.runService", xidInfo, "Removing Thread " + currentThreadName + " from the threadsLocksToBeReleased storage");
						this.threadsLocksToBeReleased.remove(currentThreadName);
					}
					return new ExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.DISCARDED, null, null, errMsg);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					errMsg = MessageFormat.format(MsgHandler.getString("244", "Encountered Exception for thread {0} for the Atomic Task {1} : {2}"), currentThreadName, actualTaskId, e.getMessage());
					synchronized (this.threadsLocksToBeReleased)
					{
						logDebug2("ResMgr.runService", xidInfo, "Removing Thread " + currentThreadName + " from the threadsLocksToBeReleased storage");
						this.threadsLocksToBeReleased.remove(currentThreadName);
					}
					return new ExecutionDescriptor(ExecutionDescriptor.ERROR, errMsg);
				}
			}
			synchronized (this.threadsLocksToBeReleased)
			{
				logDebug2("ResMgr.runService", xidInfo, "Removing Thread " + currentThreadName + " from the threadsLocksToBeReleased storage");
				this.threadsLocksToBeReleased.remove(currentThreadName);
			}
			// The last thread to finish lets a waiting operator suspend continue. The two maps are
			// read without their monitors, and one notify wakes only one waiter.
			if (this.runningThreads.isEmpty() && this.threadsLocksToBeReleased.isEmpty())
			{
				synchronized (this.suspendWaitObject)
				{
					this.suspendWaitObject.notify();
				}
			}
		}

		//call the AS to SQL for logging only
		String atomicTask = AtomicServices.ASPlusAction2String(taskName, parameters) + " : ";

		if (result.description == null)
			result.description = atomicTask;
		else
			result.description = atomicTask + result.description;

		String finalXidInfo = (xid == null ? null : xid.toString());
		// Success is logged at info level, any other major code at error level, each with the full
		// descriptor.
		if (result.majorCode == ExecutionDescriptor.OK)
			logInfo("ResMgr.runService", finalXidInfo, MessageFormat.format(MsgHandler.getString("245",
			                                                                "task {0} for Job ID {1} succeeded with an ExecutionDescriptor of: {2}"), atomicTask, xid.getJobId(), result.toString()));
		else
			logError("ResMgr.runService", finalXidInfo, MessageFormat.format(MsgHandler.getString("246",
			                                                                 "task {0} for Job ID {1} failed with an ExecutionDescriptor of: {2}"), atomicTask, xid.getJobId(), result.toString()));

		return result;
	}


	/**
	 * Release plug-in instance. When there is no valid XID context the instance is destroyed (it is not reusable).
	 *
	 * @param xid
	 * @param obj
	 */
	private void releasePlugin(final XID xid, final Cacheable obj)
	{
		// Without an XID the instance is destroyed. Otherwise it goes back to the adapter's cache
		// for reuse.
		if (xid == null)
		{
			this.deploymentAdapter.destroyPlugin(obj);
		}
		else
		{
			this.deploymentAdapter.putCachedObject(obj);
		}
	}

	/**
	 * check if specified task name is in table of disabled tasks. Each table entry is
	 * either a taskname for exact match, or a taskname ending with "*" for match of
	 * just the first characters (before *). Job id arg not needed.
	 *
	 * @param taskName task name to check
	 * @return true if task is disabled
	 */
	private boolean _isDisabledAtomicTask(final String taskName)
	{
		// For example, the entry "net_*" disables "net_add_port" through a prefix match, and the
		// entry "net_add" disables only that exact name. The loop stops at the first match.
		boolean disabledTask = false;
		for (int i = 0; i < this.disabledAtomicTasks.length; i++)
		{
			String specifiedDisabledTask = this.disabledAtomicTasks[i];
			this.logDebug2("ResMgr._isDisabledAtomicTask", null, "checking for disabled task: " + taskName + " ? " + specifiedDisabledTask);
			if (specifiedDisabledTask.endsWith("*")) // wildcard entry of the form "taskname*"
			{
				// a lone "*" disables every task
				if (specifiedDisabledTask.length() == 1)
				{
					disabledTask = true;
					break;
				}
				// tag off * to get first chars of task to compare (first N chars of taskname)
				if (taskName.startsWith(specifiedDisabledTask.substring(0, specifiedDisabledTask.length() - 1)))
				{
					disabledTask = true;
					break;
				}
			}
			else if (taskName.equals(disabledAtomicTasks[i]))
			{
				disabledTask = true;
				break;
			}
		}
		return disabledTask;
	}

	/**
	 * Parks the calling thread until wakeUpSuspendedThreads clears the blocked state of its Lock
	 * and notifies it. Interrupts do not end the wait. The result is the discard flag at wake-up:
	 * true tells the caller to give up, false to retry or continue.
	 */
	public boolean suspendThread(final String threadName)
	{
		logInfo("ResMgr.suspendThread", null, "Suspending Thread " + threadName);
		Lock lock = new Lock();
		synchronized (this.suspendTable)
		{
			this.suspendTable.put(threadName, lock);
		}
		// The blocked check and the wait run under the Lock's own monitor, and the waker sets the
		// state under that monitor too, so a wake-up that comes before the wait is not lost.
		synchronized (lock)
		{
			while (lock.isBlocked())
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException ie)
				{
					// better to let this wait go on if we got one of these
					logError("ResMgr.doLocking", null, MsgHandler.getString("247",
					                                  "InterruptedException caught and ignored"));
				}
			}
		}
		if (this.isDiscarded)
			logInfo("ResMgr.suspendThread", null, "Thread " + threadName + " woken up due to a discard notification");
		else
			logInfo("ResMgr.suspendThread", null, "Thread " + threadName + " woken up due to a resume notification");
		return this.isDiscarded;
	}

	/**
	 * Inserts the lock request of the calling thread and, if the lock is not free, waits until it is notified.
	 * The given connection is released before waiting.
	 *
	 * @param systemDBConn the connection to the system database
	 * @param lockArgs     the lock args to lock
	 * @param lockCount    the lock count
	 * @param lockingXID   the XID of the calling thread
	 * @return true for success and false for failure (discard).
	 */
	private boolean doLocking(final Connection systemDBConn, final ArrayList<String> lockArgs, final int lockCount, final XID lockingXID)
	throws SQLException, RMConnectivityException, RMSuspendedException, RMJobKilledException
	{
		// check whether the lock is free; add job entry in resource_lock table in any case
		// if suspended, abort lock operation

		logDebug2("ResMgr.doLocking", lockingXID.toString(), "Trying to get a lock for the lock argument " + lockArgs.toString() + " with lock count " + lockCount + " for Job ID " + lockingXID.getJobId());

		// Every lock request leaves a row in the resource lock table, with status LOCK_ACQUIRED or
		// WAITING. The calling thread either returns at once or waits until a releasing thread on
		// any node hands the lock over and wakes it. The return value is false only when a discard
		// woke the thread.
		String threadName = Thread.currentThread().getName();
		String selfNode = ResMgrUtils.getHostName();
		String errMsg;

		boolean lockFound = false;

		Lock lock = new Lock();
		try
		{
			// A suspended manager takes no new locks; the caller parks the thread and calls again
			// after resume.
			if (this.isSuspended)
			{
				errMsg = MessageFormat.format(MsgHandler.getString("248",
				                              "Resource Manager Suspended while executing thread {0} for Job ID {1}. Suspending the thread"),
				                              threadName, lockingXID.getJobId());
				logInfo("ResMgr.doLocking", lockingXID.toString(), errMsg);
				throw new RMSuspendedException(errMsg);
			}
			//create a bean and update the resource_lock table with the lock status.
			ResourceLockBean lockBean = new ResourceLockBean();

			//get the necessary values
			lockBean.setHostName(selfNode);
			lockBean.setIPAddress(ResMgrUtils.getIPAddress());
			lockBean.setLockArgs(lockArgs.toString());

			if (lockingXID != null)
			{
				lockBean.setPriority(Integer.valueOf(lockingXID.getPriority()));
				lockBean.setXidStr(lockingXID.toString());
				lockBean.setJobId(Integer.valueOf(lockingXID.getJobId()));
			}
			else
			{
				lockBean.setPriority(Integer.valueOf(0));
				lockBean.setXidStr(null);
				lockBean.setJobId(-1);
			}

			lockBean.setThreadName(threadName);
			lockBean.setNotificationOwner(null);
			// checkLock decides with the lock args and lock count whether the lock can be taken
			// now. The row's initial status follows that answer.
			lockFound = ResourceLockBean.checkLock(systemDBConn, lockArgs.toString(), lockCount);
			if (lockFound)
				lockBean.setLockStatus(ResourceLockBean.LOCK_ACQUIRED);
			else
				lockBean.setLockStatus(ResourceLockBean.WAITING);

			synchronized (this.runningResourceBeans)
			{
				// Stored before the row is inserted, so killJob and changePriority can see the
				// request as soon as it exists.
				this.runningResourceBeans.put(threadName, lockBean);
			}
			lockBean.insertLock(systemDBConn);
			if (!lockFound)
			{
				// The commit and the registration in lockingTable happen under the table's
				// monitor. wakeUpRMIThread, which takes the same monitor, therefore cannot run
				// between them for this thread.
				synchronized (this.lockingTable)
				{
					//add to the hashmap.
					systemDBConn.commit();
					this.lockingTable.put(threadName, lock);
				}
			}
			else
				systemDBConn.commit();
		}
		catch (RMConnectivityException sqe)
		{
			errMsg = MessageFormat.format(MsgHandler.getString("249",
			                              "Got Connectivity Exception while executing thread {0} for Job ID {1} : {2}"),
			                              threadName, lockingXID.getJobId(), sqe.getMessage());
			logWarning("ResMgr.doLocking", lockingXID.toString(), errMsg);
			throw sqe;
		}
		catch (SQLException e)
		{
			errMsg = MessageFormat.format(MsgHandler.getString("250",
			                              "Got SQLException while executing thread {0} for Job ID {1} : {2}"),
			                              threadName, lockingXID.getJobId(), e.getMessage());
			logWarning("ResMgr.doLocking", lockingXID.toString(), errMsg);

			throw e;
		}
		finally
		{
			// The connection is released here on every path, before any wait.
			// storeAtomicTaskAndGetLock relies on this and does not release it again.
			if (systemDBConn != null)
				DBUtils.releaseSystemDBConnection(systemDBConn);
		}
		if (lockFound)
		{
			logDebug2("ResMgr.doLocking", lockingXID.toString(), "Lock Acquired by thread ID " + threadName + " for Job ID " + lockingXID.getJobId());
			return true;
		}
		else
		{
			logInfo("ResMgr.doLocking", lockingXID.toString(), MessageFormat.format(MsgHandler.getString("251",
			                                                                        "Thread {0} for Job ID {1} will be waiting to acquire lock"), threadName, lockingXID.getJobId()));
			// wait until the lock is released to this thread
			synchronized (lock)
			{
				// Woken by wakeUpRMIThread when a releasing thread hands over the lock, by
				// wakeUpLockWaitingThreads on discard, or by killJob. Interrupts are logged and
				// the wait goes on.
				while (lock.isBlocked())
				{
					try
					{
						lock.wait();
					}
					catch (InterruptedException ie)
					{
						// better to let this wait go on if we got one of these
						logError("ResMgr.doLocking", null, MsgHandler.getString("247",
						                                  "InterruptedException caught and ignored"));
					}

				}
			}

			// The discard check comes before the kill check, so after a discard a killed job still
			// returns false instead of throwing.
			if (this.isDiscarded)
			{
				logInfo("ResMgr.doLocking", lockingXID.toString(), MessageFormat.format(MsgHandler.getString("252",
				                                                                        "Thread {0} for Job ID {1} woken up due to discard() notification from KeepAlive. Returning Error!"), threadName, lockingXID.getJobId()));
				return false;
			}
			synchronized (this.killedJobs)
			{
				if (this.killedJobs.contains(new Long(lockingXID.getJobId())))
				{
					String message = MessageFormat.format(MsgHandler.getString("459",
					                                      "Thread {0} for Job ID {1} woken up due to kill Job notification from Workflow Manager. Returning Error!"),
					                                      threadName, lockingXID.getJobId());
					throw new RMJobKilledException(message);
				}
			}

			logInfo("ResMgr.doLocking", lockingXID.toString(), MessageFormat.format(MsgHandler.getString("253",
			                                                                        "Previous holder of lock on {0} has released the lock, Thread {1} for Job ID {2} has acquired the lock"), lockArgs.toString(), threadName, lockingXID.getJobId()));
			// The notifier has already marked the database row as acquired. This keeps the
			// in-memory bean in step, so killJob and changePriority no longer treat the request as
			// waiting.
			synchronized (this.runningResourceBeans)
			{
				ResourceLockBean lockBean = this.runningResourceBeans.get(threadName);
				lockBean.setLockStatus(ResourceLockBean.LOCK_ACQUIRED);
			}
			return true;
		}

	}

	/**
	 * Hands a lock whose release notification failed to the monitor thread. The database row is
	 * renamed to the monitor's thread name and committed before the bean is queued, so the row and
	 * the monitor's list agree. Connection failures come out as RMConnectivityException.
	 */
	private void addToMonitorThread(final Connection systemDBConn, final ResourceLockBean lockBean, final String xid)
	throws SQLException, RMConnectivityException
	{
		logWarning("ResMgr.undoLocking", xid, MessageFormat.format(MsgHandler.getString("254",
		                                                           "Lock Notification failed by Thread {0} for Lock {1} for Job ID {2}. Inserting into monitor thread for retry"),
		                                                           lockBean.getThreadName(), lockBean.getLockArgs(), Integer.valueOf(lockBean.getJobId())));

		//change the thread_name to be the thread_name of the monitor Name and add the thread to the monitor List.
		try
		{
			ResourceLockBean.updateThreadName(systemDBConn, lockBean.getHostName(), lockBean.getThreadName(), ResMgr.MONITOR_THREAD_NAME);
			systemDBConn.commit();
		}
		catch (SQLException sqe)
		{
			if (DBUtils.isDBConnectionFailure(sqe))
				throw new RMConnectivityException(sqe.getMessage());
			else
				throw sqe;
		}
		lockBean.setThreadName(ResMgr.MONITOR_THREAD_NAME);
		this.monitorThread.insert(lockBean);

	}

	/**
	 * During a keep-alive suspend the release is refused so the caller parks and retries. During
	 * an operator suspend it goes ahead, which lets running work finish. The bean is taken out of
	 * runningResourceBeans whatever the outcome, and a release that was not completed goes to the
	 * monitor thread instead.
	 */
	private boolean releaseLock(final Connection systemDBConn, final String lockArgs, final String threadName, final String jobId,
	                            final String xid)
	throws RMSuspendedException, SQLException, RMConnectivityException
	{
		// releases the lock held by the thread and notifies the next waiting thread

		if (!this.isOperatorSuspend && this.isSuspended)
			throw new RMSuspendedException();
		ResourceLockBean lockBean = null;
		synchronized (this.runningResourceBeans)
		{
			lockBean = this.runningResourceBeans.get(threadName);
		}
		// The lock id comes from the bean this thread stored in doLocking.
		boolean isLockDeleted = undoLocking(systemDBConn, lockArgs, threadName, jobId, xid, lockBean.getLockId());
		synchronized (this.runningResourceBeans)
		{
			lockBean = this.runningResourceBeans.get(threadName);
			if (!isLockDeleted)
			{
				addToMonitorThread(systemDBConn, lockBean, xid);
			}
			this.runningResourceBeans.remove(threadName);
		}

		return isLockDeleted;
	}

	/**
	 * Tries to hand the lock to one next candidate, skipping killed jobs. With no candidate, the
	 * row is deleted only if no thread on a node that is not online and resumed still waits for
	 * these lock args; otherwise it rolls back and returns false. Returns true when the lock was
	 * handed over or deleted.
	 */
	private boolean undoLocking(final Connection systemDBConn, final String lockArgs, final String threadName, final String JobId, final String xid, final int lockId)
	throws SQLException, RMConnectivityException
	{
		logDebug2("ResMgr.undoLocking", xid, "Releasing Lock for lock args " + lockArgs + " for Job ID " + JobId);
		//get the next Bean
		ResourceLockBean nextBean = ResourceLockBean.getNextCandidate(systemDBConn, lockArgs, this.killedJobs, null);

		/* if no bean is selected to notification then it can be deleted  */
		if (nextBean == null)
		{
			logDebug2("ResMgr.undoLocking", xid, "No Thread Found to notify. Verifying if there are any threads waiting in a node who is not ONLINE and RESUMED");
			if (!ResourceLockBean.threadsWaitingForLock(systemDBConn, lockArgs, this.killedJobs))
			{
				logDebug2("ResMgr.undoLocking", xid, "Releasing Lock for lock args " + lockArgs + " by thread " + threadName + " as no other candidate is waiting for the lock");
				ResourceLockBean.deleteLock(systemDBConn, lockId);
				systemDBConn.commit();
				return true;
			}
			else
			{
				logDebug2("ResMgr.undoLocking", xid, "Thread with lock args " + lockArgs + " not releasing the lock as threads are waiting " + " for locks in a node that is not ONLINE and RESUMED");
				systemDBConn.rollback();
				return false;
			}
		}

		logDebug2("ResMgr.undoLocking", xid, "Next Thread to notify is " + nextBean.getThreadName());
		//try assigning an owner for the lock.
		logDebug2("ResMgr.undoLocking", xid, "Updating notification_owner value to " + ResMgrUtils.getHostName());
		// The candidate row is claimed for this host and committed before the notification, so
		// other releasers see it already has a notification owner.
		nextBean.updateNotificationOwner(systemDBConn, false);
		systemDBConn.commit();

		// On failure the claim is undone below, so the candidate can be picked again later.
		boolean resultFlag = lockNotify(systemDBConn, nextBean, xid, threadName, lockArgs, lockId);
		if (!resultFlag)
		{
			logDebug2("ResMgr.undoLocking", xid, "Updating the notification_owner for the lock to NULL as the lock notification failed.");
			nextBean.updateNotificationOwner(systemDBConn, true);
			systemDBConn.commit();
		}

		return resultFlag;
	}

	/**
	 * Delivers the hand-over to the candidate: directly when it runs on this host, otherwise
	 * through RMI to that node's manager. Each expected failure is logged as a warning and gives
	 * false, as does a node whose session cannot be found or looked up.
	 */
	private boolean lockNotify(Connection systemDBConn, final ResourceLockBean nextBean, final String xid, final String threadName, final String lockArgs, final int lockId)
	{
		boolean resultFlag = false;
		//try notifying
		try
		{
			if (nextBean.getHostName().equals(ResMgrUtils.getHostName()))
			{
				logDebug("ResMgr.undoLocking", xid, "Next Eligible Candidate is in the same host. Thread to be notified is " + nextBean.getThreadName() + " for Job ID " + nextBean.getJobId());
				lockReleaseNotification(nextBean, threadName, lockArgs, lockId, systemDBConn);
			}
			else
			{
				HPIAResourceManager lockRM = null;
				try
				{
					lockRM = this.getRemoteSession(nextBean);
				}
				catch (RMDiscardedException ex)
				{
					lockRM = null;
				}
				if (lockRM == null)
				{
					return resultFlag;
				}
				logDebug2("ResMgr.undoLocking", xid, "Next Eligible Candidate is in " + nextBean.getHostName() + ". Thread to be notified is " + nextBean.getThreadName() + " for Job ID " + nextBean.getJobId());
				lockRM.lockReleaseNotification(nextBean, threadName, lockArgs, lockId);
			}
			//the lock will be reacquired
			resultFlag = true;
			logInfo("ResMgr.undoLocking", xid, MessageFormat.format(MsgHandler.getString("256",
			                                                        "Thread {0} for Job ID {1} in host {2} successfully notified"), nextBean.getThreadName(), Integer.valueOf(nextBean.getJobId()), nextBean.getHostName()));
		}
		catch (RMSuspendedException rme)
		{
			logWarning("ResMgr.undoLocking", xid, MessageFormat.format(MsgHandler.getString("460",
			                                                           "Thread {0} for Job ID {1} cannot be notified as host {2} is suspended. Retrying the next thread"), nextBean.getThreadName(), Integer.valueOf(nextBean.getJobId()), nextBean.getHostName()));
		}
		catch (RMConnectivityException rme)
		{
			logWarning("ResMgr.undoLocking", xid, MessageFormat.format(MsgHandler.getString("461",
			                                                           "Thread {0} for Job ID {1} cannot be notified as host {2} has lost Database Connectivity. Retrying the next thread"), nextBean.getThreadName(), Integer.valueOf(nextBean.getJobId()), nextBean.getHostName()));
		}
		catch (RMThreadNotFoundException rme)
		{
			logWarning("ResMgr.undoLocking", xid, MessageFormat.format(MsgHandler.getString("462",
			                                                           "Thread {0} for Job ID {1} not found in the host {2}. Retrying the next thread"), nextBean.getThreadName(), Integer.valueOf(nextBean.getJobId()), nextBean.getHostName()));
		}
		catch (RMLockNotFoundException rme)
		{
			logWarning("ResMgr.undoLocking", xid, MessageFormat.format(MsgHandler.getString("463",
			                                                           "Thread {0} for Job ID {1} cannot be notified as Lock {2} is not found in the host {3}. Retrying the next thread"), nextBean.getThreadName(), Integer.valueOf(nextBean.getJobId()), nextBean.getLockArgs(), nextBean.getHostName()));
		}
		catch (SQLException sqle)
		{
			logWarning("ResMgr.undoLocking", xid, MessageFormat.format(MsgHandler.getString("464",
			                                                           "Thread {0} for Job ID {1} cannot be notified due to SQLException. Retrying the next thread : {2}"), nextBean.getThreadName(), Integer.valueOf(nextBean.getJobId()), sqle.getMessage()));
		}
		catch (RemoteException rme)
		{
			logWarning("ResMgr.undoLocking", xid, MessageFormat.format(MsgHandler.getString("465",
			                                                           "Thread {0} for Job ID {1} cannot be notified as due to RemoteException. Retrying the next thread : {2}"), nextBean.getThreadName(), Integer.valueOf(nextBean.getJobId()), rme.getMessage()));
		}
		return resultFlag;
	}

	/**
	 * Calls the plug-in method through the pool manager, which may run it in a pooled process.
	 * Every failure except redirect problems becomes an ERROR descriptor with minor code
	 * INCONSISTENT and a stack trace. A null result is treated the same way. RemoteObjectException
	 * passes through unchanged.
	 */
	private ExecutionDescriptor invoke(DataUploader dataUploader, Method atomicTaskMethod, PARPlugin par, Object[] parameters, XID xid)
	throws RemoteObjectException, InterruptedException
	{
		ExecutionDescriptor result = null;
		String errMsg;
		try
		{
			ExecutionDescriptor r = poolManager.invokeHandlingRemoteObject(this, dataUploader, atomicTaskMethod, parameters, par, xid);

			if (r == null)
			{
				errMsg = MessageFormat.format(MsgHandler.getString("263", "Method {0} returned null for Job ID {1}"), atomicTaskMethod.toString(), xid.getJobId());
				logError("ResMgr.invoke", xid.toString(), errMsg);
				result = new ExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.INCONSISTENT, null, null, errMsg);
			}
			else
			{
				// A new descriptor is built from the returned fields; runServiceRemoteObject later
				// edits its description.
				result = new ExecutionDescriptor(r.majorCode, r.minorCode, r.stdout, r.stderr, r.description);
			}
		}
		catch (IllegalAccessException e)
		{
			errMsg = MessageFormat.format(MsgHandler.getString("19",
			                              "Caught IllegalAccessException: {0} with stack trace: {1}"), e.toString(), stackTrace(e));
			logError("ResMgr.invoke", xid.toString(), errMsg);
			result = new ExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.INCONSISTENT, null, null, errMsg);
		}
		catch (InvocationTargetException e)
		{
			// The message names PluginException when the plug-in threw one and the general wrapper
			// otherwise. Both cases give the same result codes.
			if (e.getTargetException() instanceof PluginException)
			{
				errMsg = MessageFormat.format(MsgHandler.getString("20", "Caught PluginException: {0} with stack trace: {1}"), e.getTargetException(), stackTrace(e));
			}
			else
			{
				errMsg = MessageFormat.format(MsgHandler.getString("21", "Caught InvocationTargetException: {0} with stack trace: {1}"), e.getTargetException(), stackTrace(e));
			}
			logError("ResMgr.invoke", xid.toString(), errMsg);
			result = new ExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.INCONSISTENT, null, null, errMsg);
		}
		catch (RuntimeException e)
		{
			errMsg = MessageFormat.format(MsgHandler.getString("95", "Caught RuntimeException: {0} with stack trace: {1}"), e.toString(), stackTrace(e));
			logError("ResMgr.invoke", xid.toString(), errMsg);
			result = new ExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.INCONSISTENT, null, null, errMsg);
		}
		catch (Error e)
		{
			errMsg = MessageFormat.format(MsgHandler.getString("96", "Caught Error: {0} with stack trace: {1}"), e.toString(), stackTrace(e));
			logError("ResMgr.invoke", xid.toString(), errMsg);
			result = new ExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.INCONSISTENT, null, null, errMsg);
		}
		catch (RemoteObjectException e)
		{
			throw e;
		}
		catch (PoolingException e)
		{
			errMsg = MessageFormat.format(MsgHandler.getString("531", "Caught Error on Redirect: {0} with stack trace: {1}"), e.toString(), stackTrace(e));
			logError("ResMgr.invoke", xid.toString(), errMsg);
			result = new ExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.INCONSISTENT, null, null, errMsg);

		}
		return result;
	}

	private String stackTrace(Throwable e)
	{
		return ExceptionUtils.getStackTraceAsString(e);
	}


	/**
	 * Loads the transactions that the database assigns to hostName and recovers them on this node.
	 * In a takeover (transferOfLocks true) their ownership is first moved to this host and
	 * committed, and then an optional configured sleep runs. Resume calls it for this host,
	 * without the transfer.
	 */
	private void recover(final String hostName, Connection systemDBConn, boolean transferOfLocks)
	throws SQLException, RMConnectivityException, RMDiscardException
	{
		XID[] tranxList = null;
		try
		{
			// restore_all may return null when nothing is stored; that case is only logged below.
			tranxList = Recover.restore_all(hostName, systemDBConn);
			if (tranxList != null)
				logDebug2("ResMgr.recover", null, "Total Transactions fetched from the database -- " + tranxList.length);
		}
		catch (SQLException e)
		{
			throw e;
		}
		catch (RMConnectivityException e)
		{
			throw e;
		}
		if (transferOfLocks)
		{
			changeOwnershipOfTransactions(hostName, systemDBConn);
			systemDBConn.commit();
		}
		if (transferOfLocks && rmConfig.getTakeOverSleepInterval() != 0)
		{
			try
			{
				logDebug2("ResMgr.takeover", null, "Thread " + Thread.currentThread().getName() + " sleeping for " + rmConfig.getTakeOverSleepInterval() + " ms");
				Thread.sleep(rmConfig.getTakeOverSleepInterval());
			}
			catch (InterruptedException ie)
			{
			}
		}
		if (tranxList == null)
		{
			logDebug2("ResMgr.recover", null, MsgHandler.getString("264",
			                                  "did not find any transactions to recover"));
		}
		else
		{
			recoverTransactions(tranxList);
			this.log.enqueue(2, 0, "ResMgr", 2, null, MsgHandler.getString("265",
			                 "finished recovering XIDs"));
		}
	}


	private void changeOwnershipOfTransactions(final String hostName, final Connection systemDBConn)
	throws SQLException, RMConnectivityException
	{

		Recover.changeOwnershipOfTransactions(hostName, systemDBConn);
	}

	/**
	 * Each restored XID is re-bound to this manager and logger and given the fixed takeover
	 * priority before recover() runs. The first exception stops the loop and leaves the remaining
	 * XIDs unrecovered.
	 */
	private void recoverTransactions(XID[] tranxList)
	throws SQLException, RMDiscardException, RMConnectivityException
	{
		for (int i = 0; i < tranxList.length; i++)
		{
			XID xid = tranxList[i];
			xid.reset(this, this.log);
			//adding a top/constant hard coded priority during the recovery process
			xid.setPriority(TAKEOVER_PRIORITY);
			xid.recover();
			logDebug("ResMgr.recover", null, "Restored XID \n" + (xid.track()).toString());
		}
		this.log.enqueue(2, 0, "ResMgr", 2, null, MessageFormat.format(MsgHandler.getString("266",
		                 "Total Transactions Recovered : {0}"), Integer.valueOf(tranxList.length)));
	}


	/**
	 * getXID
	 *
	 * @param xid xid string
	 * @return XID
	 */
	private XID getXID(String xid)
	{
		// Lookups use the XID's string form, the same key addXID stores under.
		synchronized (this.XIDs)
		{
			return this.XIDs.get(xid);
		}
	}

	/**
	 * addXID
	 *
	 * @param newXID XID
	 */
	public void addXID(XID newXID)
	{
		synchronized (this.XIDs)
		{
			this.XIDs.put(newXID.toString(), newXID);
		}
	}

	/**
	 * removeXID
	 *
	 * @param xid XID
	 */
	public void removeXID(XID xid)
	{
		// The deployment adapter frees its per-XID state first. Then the XID and any kill mark for
		// its job are dropped, so the job id can be used again.
		String xidSerial = xid.toString();
		// free the XID in the deployment adapter
		this.deploymentAdapter.freeXID(xidSerial);
		synchronized (this.XIDs)
		{
			this.XIDs.remove(xidSerial);
		}
		synchronized (this.killedJobs)
		{
			if (this.killedJobs.contains(new Long(xid.getJobId())))
			{
				this.killedJobs.remove(new Long(xid.getJobId()));
			}
		}
	}



	/**
	 * Wraps a message as a failed activation with minor code CONSISTENT and no output.
	 */
	private ActivationResult getActivationResult(String msg)
	{
		ConcreteImmutableExecutionDescriptor ed =
		                new ConcreteImmutableExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.CONSISTENT, null, null, msg);
		return new ConcreteActivationResult(ed, null, null);
	}

	/**
	 * executeAtomicTask:
	 *
	 * @param xidSer            XID serial to execute
	 * @param taskName          String identifying task to execute
	 * @param atomicServiceArgs array of arguments to atomic service
	 * @return ActivationResult object containing the ExecutionDescriptor referring to the success or failure of
	 * atomic task invocation.
	 */
	public ActivationResult executeAtomicTask(final XidSerial xidSer, final String taskName, final String[] atomicServiceArgs,
	                final boolean ignoreLockArg, final String jobId, final String workflowName, String taskPriority,
	                final String serviceId, final String workflowOrderId, final String workflowType, final String workflowState)
	{

		// A call for an XID that was never started through XAstart, or was already removed, gets
		// an error result instead of an exception.
		XID xid = getXID(xidSer.toString());
		if (xid == null)
		{
			String msg = MsgHandler.getString("23", "no XID context to invoke atomic task");
			logError("ResMgr.executeAtomicTask", xidSer.toString(), msg);
			return this.getActivationResult(msg);
		}
		String storedPriority = xid.getPriority();
		// A stored priority of zero or more wins over the caller's. For example, stored "5" and
		// passed "3" run the task at "5", while stored "-1" keeps "3". A stored value that is not
		// a number makes parseInt throw.
		if(storedPriority!=null && Integer.parseInt(storedPriority)>=0)
		{
			//storedPriority value can be used
			if(!taskPriority.equals(storedPriority))
			{
				// the stored priority takes precedence over the one of the calling task
				taskPriority = storedPriority;
			}

		}
		return xid.executeAtomicTask(taskName, atomicServiceArgs,
		                             ignoreLockArg, jobId, workflowName, taskPriority,
		                             serviceId, workflowOrderId,
		                             workflowType, workflowState);

	}

	/**
	 * Each XA entry point below finds the transaction by its string form, throws XAException with
	 * XAER_NOTA when it is unknown, and otherwise hands the call to the XID.
	 */
	public void XAcommit(XidSerial xidSerial, boolean onePhase)
	throws javax.transaction.xa.XAException
	{
		logDebug("ResMgr.XAcommit", xidSerial.toString(), "OnePhase: " + onePhase);

		XID xid = getXID(xidSerial.toString());
		if (xid == null)
		{
			logError("ResMgr.XAcommit", xidSerial.toString(), MessageFormat.format(MsgHandler.getString("267",
			                                                                      "throwing {0}"), "XAException.XAER_NOTA"));
			throw new XAException(XAException.XAER_NOTA);
		}

		xid.XAcommit(onePhase);
	}

	public void XAend(XidSerial xidSerial, int flags)
	throws javax.transaction.xa.XAException
	{
		logDebug("ResMgr.XAend", xidSerial.toString(), "flags: " + Integer.toHexString(flags));
		String xidString = xidSerial.toString();
		XID xid = getXID(xidString);
		if (xid == null)
		{
			logError("ResMgr.XAend", xidString, MessageFormat.format(MsgHandler.getString("267",
			                                                         "throwing {0}"), "XAException.XAER_NOTA"));
			throw new XAException(XAException.XAER_NOTA);
		}

		xid.XAend(flags);
	}

	public void XAforget(XidSerial xidSerial)
	throws javax.transaction.xa.XAException
	{
		logDebug("ResMgr.XAforget", xidSerial.toString(), "");

		XID xid = getXID(xidSerial.toString());
		if (xid == null)
		{
			logError("ResMgr.XAforget", xidSerial.toString(), MessageFormat.format(MsgHandler.getString("267",
			                                                                      "throwing {0}"), "XAException.XAER_NOTA"));
			throw new XAException(XAException.XAER_NOTA);
		}

		xid.XAforget();
	}

	public int XAprepare(XidSerial xidSerial)
	throws javax.transaction.xa.XAException
	{
		logDebug("ResMgr.XAprepare", xidSerial.toString(), "");

		XID xid = getXID(xidSerial.toString());
		if (xid == null)
		{
			logError("ResMgr.XAprepare", xidSerial.toString(), MessageFormat.format(MsgHandler.getString("267",
			                                                                        "throwing {0}"), "XAException.XAER_NOTA"));
			throw new XAException(XAException.XAER_NOTA);
		}

		return xid.XAprepare();
	}

	/**
	 * Reports only XIDs in the PREPARED state, as serialisable XidSerial copies. Null means none,
	 * both when the table is empty and when nothing is prepared; an empty array is never returned.
	 * The flag is only logged.
	 */
	public XidSerial[] XArecover(int flag)
	{
		logDebug("ResMgr.XArecover", null, "flag: " + Integer.toHexString(flag));
		synchronized (this.XIDs)
		{
			if (this.XIDs.size() == 0)
			{

				logDebug("ResMgr.XArecover", null, "returning null");
				return null;
			}
			// get all the RECOVER_WAIT states
			// - need to use an arrayList since no static way to tell the right size!
			ArrayList<XidSerial> al = new ArrayList<XidSerial>();

			Iterator<XID> e = this.XIDs.values().iterator();
			while (e.hasNext())
			{
				XID xid = e.next();
				if (xid.getState() == XIDStates.PREPARED) // recover wait state
					al.add(new XidSerial(xid.getXidSer()));
			}

			int n = al.size();
			if (n == 0)
			{

				logDebug("ResMgr.XArecover", null, "returning null");
				return null;
			}
			// return all the RECOVER MODE Xid's, transferred via XidSer as their full object graphs cannot be shared
			XidSerial[] xidsToTM = new XidSerial[n];
			for (int i = 0; i < n; i++)
			{
				xidsToTM[i] = al.get(i);
				logDebug("ResMgr.XArecover", null, "returning following Xid to TM: " + xidsToTM[i].toString());
			}
			return xidsToTM;
		}
	}

	public void XArollback(XidSerial xidSerial)
	throws javax.transaction.xa.XAException
	{
		String xid = xidSerial.toString();
		logDebug("ResMgr.XArollback", xidSerial.toString(), "");

		XID tranx = getXID(xid);
		if (tranx == null)
		{
			logError("ResMgr.XArollback", xidSerial.toString(), MessageFormat.format(MsgHandler.getString("267",
			                                                                         "throwing {0}"), "XAException.XAER_NOTA"));

			throw new XAException(XAException.XAER_NOTA);
		}

		tranx.XArollback();
	}

	/**
	 * An XID already known here gets the call passed on. A new one gets a unique id and is
	 * registered only after its XAstart returns, so a start that throws leaves no entry in the
	 * table.
	 */
	public void XAstart(XidSerial xidSer, int flags)
	throws javax.transaction.xa.XAException
	{
		logDebug("ResMgr.XAstart", xidSer.toString(), "flags: " + Integer.toHexString(flags));
		String xid = xidSer.toString();
		XID tranx = getXID(xid);
		if (tranx != null)
		{
			tranx.XAstart(flags);
		}
		else
		{
			long uniqueId = this.uidGenerator.getUID();
			String dbg = MsgHandler.getString("361",
			                                  "transaction ID for this xid will be {0}{1}");
			logInfo("ResMgr.XAstart", xid, MessageFormat.format(dbg, Long.toString(uniqueId)));

			tranx = new XID(xidSer, this, this.log, uniqueId);
			tranx.XAstart(flags);
			addXID(tranx);

		}
	}

	/// engineering tasks

	private void performPluginDestroy()
	{
		// Runs first in the shutdown hook. It logs on every logger and on standard output, then
		// destroys the plug-in instances of the general pool.
		this.log.enqueueAll(2, 0, "ResMgr.performShuttingdownLog", 4, null,
		                    MsgHandler.getString("362",
		                                         "Resource Manager is beginning to shut down, beginning destroy of all plugins."));
		System.out.println(MsgHandler.getString("362",
		                                        "Resource Manager is beginning to shut down, beginning destroy of all plugins."));

		this.deploymentAdapter.destroyPluginsFromGeneralPoolDueToShutdown();
	}

	private void performShuttingdownLog()
	{
		this.log.enqueueAll(2, 0, "ResMgr.performShuttingdownLog", 4, null,
		                    MsgHandler.getString("269", "Resource Manager is beginning to shut down."));
		System.out.println(MsgHandler.getString("24",
		                                        "The resource manager is beginning to shut down."));
	}

	private void performShutdownLog()
	{
		this.log.enqueueAll(2, 0, "ResMgr.performShutdownLog", 4, null,
		                    MsgHandler.getString("270", "Resource Manager is now shutting down."));
		System.out.println(MsgHandler.getString("25",
		                                        "The resource manager is now shutting down."));
		// The flush makes sure queued entries are written before the JVM exits.
		this.log.flush();
		System.out.println("The logger class instance is: " + this.log.getClass());
	}

	// mbean methods

	public boolean isActive()
	{
		// Active means at least one transaction is registered. The shutdown hook polls this.
		return !this.XIDs.isEmpty();
	}

	/**
	 * Only logs and shuts down the pool manager; registered transactions and locks are left as
	 * they are.
	 */
	public void shutdown()
	{
		String msg = MsgHandler.getString("271", "Resource Manager has been asked to shut down.");
		this.log.enqueueAll(2, 0, "ResMgr.shutdown", 4, null, msg);
		System.out.println(MsgHandler.getString("26",
		                                        "The resource manager has been asked to shut down."));
		// shut down the pool manager
		try
		{
			this.poolManager.shutdown();
		}
		catch(InterruptedException e)
		{
			this.log.enqueueAll(0, 0, "ResMgr.shutdown", 4, null,
			MsgHandler.getString("532", "Resource Manager was interrupted on PoolManager shutdown."));
		}
	}

	public Integer getOpenTransactionCount()
	{
		return new Integer(this.XIDs.size());
	}

	/**
	 * if configuration can be correctly reread, reconfigure this instance
	 * with new parameters
	 *
	 * @return false if configuration data cannot be loaded, else true.
	 */
	public Boolean reloadConfiguration()
	{
		// Reads the configuration file again. On a read error it returns false with nothing
		// changed. Otherwise it applies, in order, the database settings, logger settings,
		// disabled tasks, plug-in loggers and pool settings, and only then replaces rmConfig. The
		// port cannot change at runtime; a different value is only reported.
		String thisClassName = this.getClass().getName();
		this.log.enqueue(2, 0, thisClassName.substring(thisClassName.lastIndexOf(".") + 1),
		                 -1, null, MsgHandler.getString("272", "Reloading configuration ..."));

		RMConfiguration newRMConfig = null;
		String confFileName = RMServer.getConfFile();
		this.log.enqueue(2, 0, thisClassName.substring(thisClassName.lastIndexOf(".") + 1),
		                 -1, null,
		                 MessageFormat.format(MsgHandler.getString("273", "Reading configuration file {0}"), confFileName));

		try
		{
			newRMConfig = RMConfiguration.getConfiguration(new File(confFileName));
		}
		catch (Exception e)
		{
			this.log.enqueue(0, 0, thisClassName.substring(thisClassName.lastIndexOf(".") + 1),
			                 -1, null, MessageFormat.format(MsgHandler.getString("274",
			                                 "Failed to read configuration file. Error: {0}"), e.getMessage()));
			return new Boolean(false);
		}
		// The monitor is the current configuration object. Once it is replaced, later reloads lock
		// the new object, so two reloads with different old objects are not mutually excluded.
		synchronized (this.rmConfig)
		{
			synchronized (newRMConfig)
			{
				try
				{
					// An RMConfigException from the database thread is ignored, and the reload
					// goes on with the remaining settings.
					RMServer.getDBThread().reconfigure(newRMConfig.getDatabaseParams());
				}
				catch (RMConfigException e)
				{
					// this kind of exception can generally be ignored!
				}

				if (this.rmConfig.getPort() != newRMConfig.getPort())
				{
					this.log.enqueue(1, 0, thisClassName.substring(thisClassName.lastIndexOf(".") + 1),
					                 -1, null, MessageFormat.format(MsgHandler.getString("275",
					                                 "Parameter port can not be changed at runtime. Current value: {0}; New value: {1}."),
					                                 NumberFormat.getIntegerInstance().format(this.rmConfig.getPort()), NumberFormat.getIntegerInstance().format(newRMConfig.getPort())));
				}
				this.log.enqueue(2, 0, thisClassName.substring(thisClassName.lastIndexOf(".") + 1),
				                 -1, null,
				                 MessageFormat.format(MsgHandler.getString("276", "Reconfiguring logger with params: log_directory={0}, log_level={1}, log_max_entries={2}"),
				                                      newRMConfig.getLogDirectory(), new Integer(newRMConfig.getLogLevel()), newRMConfig.getLogMaxEntries()
				                                     ));

				// log dir, level and maxentries for logger

				this.log.setDirectory(new File(newRMConfig.getLogDirectory()));
				this.log.setLevel(newRMConfig.getLogLevel());
				this.log.setMaxEntries(newRMConfig.getLogMaxEntries());

				// The search queue is given to the main logger only when indexed logging is
				// enabled; otherwise the logger's queue is cleared with null.
				this.log.setQueue((newRMConfig.isLogIndexed()) ? this.queue : null);

				//disabled tasks
				this.disabledAtomicTasks = newRMConfig.getDisabledTasks();
				this.disabledTaskDelay = newRMConfig.getDisabledTaskDelay();
				this._logDisabledTasks();

				// plugin log configuration
				HashMap<String, Logger> globalInstanceHashMap = RMServer.getPluginLoggerInstance();

				// Plug-in loggers already exist while plug-in logging is now off. Nothing is torn
				// down; the change takes effect only after a restart.
				if (!RMConfiguration.getPluginLogConfigured() && globalInstanceHashMap != null && globalInstanceHashMap.size() != 0)
				{
					this.log.enqueue(2, 0, thisClassName.substring(thisClassName.lastIndexOf(".") + 1),
					                 -1, null, MsgHandler.getString("483",
					                                 "Plugin Log Configuration seem to have been commented out. This change will not take into effect till the next restart. Error: {0}"));
				}

				if (RMConfiguration.getPluginLogConfigured())
					reconfigurePluginLoggerInstances(globalInstanceHashMap);
			}

			this.poolManager.setConfiguration(newRMConfig.getPMConfiguration());

			this.rmConfig = newRMConfig;
		}

		this.log.enqueue(2, 0, thisClassName.substring(thisClassName.lastIndexOf(".") + 1),
		                 -1, null, MsgHandler.getString("277", "Configuration reload finished"));

		return new Boolean(true);
	}

	/**
	 * Changes existing plug-in loggers in place and creates and starts loggers for plug-ins new in
	 * the configuration. Loggers no longer configured are kept, with a warning. The resulting map
	 * is handed to RMServer and the deployment adapter. Any exception is logged and stops the rest
	 * of the update, including the hand-over.
	 */
	private void reconfigurePluginLoggerInstances (HashMap<String, Logger> currentLoggerInstanceHashMap)
	{
		HashMap<String, PluginLoggerBean> newPluginLoggerConfig = RMConfiguration.getPluginLogger();

		if (newPluginLoggerConfig == null || newPluginLoggerConfig.size() <= 0)
		{
			this.log.enqueueAll(2, 0, "ResMgr.ResMgr",
			                    1,
			                    null,
			                    MsgHandler.getString("467",
			                                         "There are no plugin log configuration defined during reload configuration."));

		}
		else
		{
			if (currentLoggerInstanceHashMap != null && currentLoggerInstanceHashMap.size() > 0)
			{
				for (String instantName : currentLoggerInstanceHashMap.keySet())
				{
					if (!newPluginLoggerConfig.containsKey(instantName))
						this.log.enqueueAll(1, 0, "ResMgr.ResMgr",
						                    1,
						                    null,
						                    MsgHandler.getString("466",
						                                         "A plugin log configuration cannot be deleted during reload configuration. Restart ServiceActivator to achieve the same."));
				}
			}
		}


		Logger loggerInstance = null;
		try
		{
			// Loggers are added or changed only when both the current map and the new
			// configuration are non-empty. With no current loggers, the map is still handed on
			// unchanged.
			if (currentLoggerInstanceHashMap != null && currentLoggerInstanceHashMap.size() > 0 && newPluginLoggerConfig != null &&
			                newPluginLoggerConfig.size() > 0)
			{
				for (String instantName : newPluginLoggerConfig.keySet())
				{
					PluginLoggerBean pluginBean = newPluginLoggerConfig.get(instantName);

					if (currentLoggerInstanceHashMap.containsKey(instantName))
					{
						this.log.enqueueAll(2, 0, "ResMgr.ResMgr",
						                    1,
						                    null, MsgHandler.getString("468", "Modifying the log configuration for the plugin..."));

						loggerInstance = currentLoggerInstanceHashMap.get(instantName);
						loggerInstance.setPluginName(instantName);
						loggerInstance.setNameSpace(pluginBean.getNameSpace());
						loggerInstance.setDirectory(new File(pluginBean.getDirectory()));
						loggerInstance.setLevel(pluginBean.getDebugLevel());
						loggerInstance.setMaxEntries(pluginBean.getLogSize());
						loggerInstance.setQueue((pluginBean.isLogIndexed()) ? this.queue : null);

						currentLoggerInstanceHashMap.put(instantName, loggerInstance);
					}
					else
					{
						this.log.enqueueAll(2, 0, "ResMgr.ResMgr",
						                    1,
						                    null, MsgHandler.getString("469", "Adding the new log configuration for the plugin..."));


						// New plug-in loggers use the logger class named in the current
						// configuration, created by reflection with its no-argument constructor.
						loggerInstance = (Logger) Class.forName(this.rmConfig.getLogClassName()).newInstance();

						loggerInstance.setDirectory(new File(pluginBean.getDirectory()));
						loggerInstance.setLevel(pluginBean.getDebugLevel());
						loggerInstance.setModule("resmgr");
						loggerInstance.setMaxEntries(pluginBean.getLogSize());
						loggerInstance.setMachine(InetAddress.getLocalHost());
						loggerInstance.setPluginName(instantName);
						loggerInstance.setNameSpace(pluginBean.getNameSpace());
						loggerInstance.setQueue((pluginBean.isLogIndexed()) ? this.queue : null);
						loggerInstance.start();

						currentLoggerInstanceHashMap.put(instantName, loggerInstance);
					}
				}
			}
			RMServer.setPluginLoggerInstance(currentLoggerInstanceHashMap);
			this.deploymentAdapter.setPluginLogs(currentLoggerInstanceHashMap);
		}
		catch (Exception e)
		{
			this.log.enqueueAll(0, 0, "ResMgr.ResMgr", 1, null,
			                    MsgHandler.getString("470", "Exception in Reconfigure Plugin Logger Instance..."));
			e.printStackTrace();
		}

	}

	/** Checks the connection to the db.
	 *  @return true if the connection to the database is valid, false otherwise
	 */
	public boolean checkDBConnection() throws RemoteException
	{
		// Gets and releases a system connection. Success also clears the suspended flag, so this
		// check resumes task processing; a failure returns false and leaves the flag as it is.
		logDebug2("ResMgr.checkDBConnection()", null, "method entry");
		try
		{
			Connection con = DBUtils.getSystemDBConnection(false);
			DBUtils.releaseSystemDBConnection(con);
			this.isSuspended = false;
		}
		catch (RMConnectivityException sqle)
		{
			return false;
		}
		logDebug2("ResMgr.checkDBConnection()", null, "method exit");
		return true;
	}

	/**
	 * Discards the Resource Manager
	 * @throws RemoteException
	 */
	public void discard() throws RemoteException
	{
		// The discard flag is set before any thread is woken, so every woken thread sees it.
		// Running threads are interrupted, suspended and lock-waiting threads are released to give
		// up, and the pool manager is discarded last.
		logDebug2("ResMgr.discard()", null, "method entry");
		this.isDiscarded = true;
		interruptRunningThreads();

		wakeUpSuspendedThreads();
		wakeUpLockWaitingThreads();

		try
		{
			this.poolManager.discard();
		}
		catch (InterruptedException e)
		{

			this.log.enqueueAll(0, 0, "ResMgr.discard()", -1, null,
			                    MsgHandler.getString("533",
			                                         "Resource Manager was interrupted on PoolManager discard."));
		}


		logDebug2("ResMgr.discard()", null, "method exit");
	}

	public boolean isSuspended()
	{
		return this.isSuspended;
	}

	/**
	 * nodeDown
	 */
	public void nodeDown(String nodeName)
	{

		// After this, getRemoteSession for the node throws RMDiscardedException until nodeUp adds
		// the node again.
		logDebug2("ResMgr.nodeDown()", null, MessageFormat.format(
		                                        MsgHandler.getString("278", "method entry: rcvd node down for {0}"), nodeName));
		this.nodeToResMgr.remove(nodeName);

		synchronized (this.remoteSessions)
		{
			this.remoteSessions.remove(nodeName);
		}
		logDebug2("ResMgr.nodeDown()", null, "method exit");

	}

	/**
	 * nodeUp
	 */
	public void nodeUp(String nodeName)
	{
		final int portRMI = this.rmConfig.getPort();
		logDebug2("ResMgr.nodeUp()", null, MessageFormat.format(
		                                      MsgHandler.getString("279", "method entry: rcvd node up for {0}"), nodeName));

		try
		{
			URI resMgrBindingURI = ResMgr.getResMgrBindingURI(nodeName, portRMI);
			if (resMgrBindingURI == null)
				logDebug2("ResMgr.nodeUp()", null, "URI is NULL!!!");
			else
				logDebug2("ResMgr.nodeUp()", null, "URI is NOT NULL!!!");
			this.nodeToResMgr.put(nodeName, resMgrBindingURI);

		}
		catch (URISyntaxException e)
		{
			logError("ResMgr.nodeUp", null, "Got Exception " + e.getClass().getName());
			logError("ResMgr.nodeUp", null, "Got Exception " + e.getMessage());
		}
		logDebug2("ResMgr.nodeUp()", null, "method exit");
	}

	/**
	 * Performs operations related to a resume
	 * @param keepAliveFlag if the locks have to be deleted and the transactions recovered
	 * @param operator      if the resume ends an operator suspend
	 */
	public void resume(boolean keepAliveFlag, boolean operator)
	{
		// Clears suspension and hands pool instances of this host back to the pool manager and
		// resumes it. The first resume, or a keep-alive resume, also deletes this host's locks and
		// recovers transactions, and the manager stays suspended if that fails. Any other resume
		// only wakes the parked threads.
		logInfo("ResMgr.resume()", null, "Resume notification received");
		String reason = "";
		this.isSuspended = false;
		if (operator)
			this.isOperatorSuspend = false;


		try
		{

			// The three pool failures are logged with the same message, and the resume goes on.
			poolManager.takeOver(ActivatorUtils.getHostName());
			reason = operator ? "OPERATOR_SYSTEM_SUSPEND" : "KEEPALIVE_SYSTEM_SUSPEND";
			poolManager.resume(reason);
		}
		catch (InterruptedException e)
		{
			this.log.enqueueAll(0, 0, "ResMgr.resume()", -1, null,
			                    MsgHandler.getString("534",
			                                         "Resource Manager was interrupted on PoolManager resume."));
		}
		catch (PoolingException e)
		{
			this.log.enqueueAll(0, 0, "ResMgr.resume()", -1, null,
			                    MsgHandler.getString("534",
			                                         "Resource Manager was interrupted on PoolManager resume."));
		}
		catch (RMConnectivityException e)
		{
			this.log.enqueueAll(0, 0, "ResMgr.resume()", -1, null,
			                    MsgHandler.getString("534",
			                                         "Resource Manager was interrupted on PoolManager resume."));

		}

		if (keepAliveFlag || this.resume_on_startup)
		{
			/*
			 * Clear the monitor thread, delete the locks of this host and recover the transactions.
			 * The resource manager stays suspended if that fails.
			 */
			this.monitorThread.clear();
			this.isSuspended = !deleteLocksAndRecoverTransactions();
		}
		else
		{
			/*
			 * At this point, any suspended threads because of an SQLException during the
			 * interaction with the Database can be woken up as the connectivity is restored.
			 */
			this.isSuspended = false;
			this.wakeUpSuspendedThreads();

		}
		// The monitor is notified in both cases, and the discard flag is cleared only after the
		// threads above were woken. Threads woken earlier by a discard have therefore already read
		// it as true.
		this.monitorThread.notifyThread();
		this.resume_on_startup = false;
		this.isDiscarded = false;
		if (this.isSuspended)
			logInfo("ResMgr.resume()", null, "Resource Manager is Suspended");
		else
			logInfo("ResMgr.resume()", null, "Resource Manager is Resumed");
	}

	/**
	 * Suspends the Resource Manager
	 */
	public void suspend(boolean operator)
	{
		// Only sets flags and suspends the pool manager. Running threads go on, and each parks the
		// next time it checks isSuspended. An operator suspend also lets lock releases through,
		// see releaseLock.
		this.isSuspended = true;
		if (operator)
			this.isOperatorSuspend = true;
		String reason = "";
		try
		{
			reason = operator ? "OPERATOR_SYSTEM_SUSPEND" : "KEEPALIVE_SYSTEM_SUSPEND";
			poolManager.suspend(reason);
		}
		catch (InterruptedException e)
		{

			this.log.enqueueAll(0, 0, "ResMgr.suspend()", -1, null,
			                    MsgHandler.getString("535",
			                                         "Resource Manager was interrupted on PoolManager suspend."));

		}


		logInfo("ResMgr.suspend()", null, "Resource Manager is suspended");
	}


	/**
	 * takeover
	 */
	public void takeover(String hostToBeTakenOver)
	{
		// Takes over a failed host. Its waiting lock requests are deleted, each lock it holds is
		// handed to the next candidate or queued for the monitor, and its transactions are
		// recovered here. A database failure suspends this manager; the pool takeover is tried
		// afterwards anyway.
		logInfo("ResMgr.takeover()", null, MessageFormat.format(MsgHandler.getString("280",
		                "Takeover Notification received for {0}"), hostToBeTakenOver));
		Connection systemDBConn = null;
		try
		{
			//delete the locks waiting for locks.
			systemDBConn = DBUtils.getSystemDBConnection(false);
			// Waiting rows of the failed host are deleted first, so no held lock is handed to a
			// thread on that host.
			int noOfLocksDeleted = ResourceLockBean.deleteResourcesWaitingForLocks(systemDBConn, hostToBeTakenOver);
			systemDBConn.commit();
			logInfo("ResMgr.takeover()", null, MessageFormat.format(
			                MsgHandler.getString("281", "Number of Waiting Locks deleted for host {0} - {1}"), hostToBeTakenOver, Integer.valueOf(noOfLocksDeleted)));
			List lockingBeans = ResourceLockBean.getLocksPerHost(systemDBConn, hostToBeTakenOver);
			for (int i = 0; i < lockingBeans.size(); i++)
			{
				ResourceLockBean bean = (ResourceLockBean) lockingBeans.get(i);
				boolean isLockDeleted = undoLocking(systemDBConn, bean.getLockArgs(), bean.getThreadName(), String.valueOf(bean.getJobId()), bean.getXidStr(), bean.getLockId());
				// A lock that could not be handed over or deleted stays with the monitor thread
				// for a retry; a successful one is committed at once.
				if (!isLockDeleted)
					this.monitorThread.insert(bean);
				else
					systemDBConn.commit();
			}
			if (lockingBeans.size() == 0)
			{
				logInfo("ResMgr.takeover()", null, MsgHandler.getString("282",
				                                "No Locks Found to be released. So, moving forward with recovery!"));
			}
			recover(hostToBeTakenOver, systemDBConn, true);

		}
		catch (SQLException e)
		{
			this.isSuspended = true;
			logError("ResMgr.takeover()", null, MessageFormat.format(
			                                       MsgHandler.getString("283", "Got SQLException while taking over {0}! Suspending Resource Manager"), hostToBeTakenOver));
		}
		catch (RMConnectivityException e)
		{
			this.isSuspended = true;
			logError("ResMgr.takeover()", null, MessageFormat.format(
			                                       MsgHandler.getString("284", "DB Connection Lost while taking over {0}! Suspending Resource Manager"), hostToBeTakenOver));
		}
		catch (RMDiscardException e)
		{
		}
		finally
		{
			if (systemDBConn != null)
				DBUtils.releaseSystemDBConnection(systemDBConn);
		}

		try
		{
			poolManager.takeOver(hostToBeTakenOver);
		}
		catch (PoolingException e)
		{
			this.isSuspended = true;
			logError("ResMgr.takeover()", null, MessageFormat.format(
			                                       MsgHandler.getString("283",
			                                                            "Got SQLException while taking over {0}! Suspending Resource Manager"),
			                                       hostToBeTakenOver));
		}
		catch (RMConnectivityException e)
		{
			this.isSuspended = true;
			logError("ResMgr.takeover()", null, MessageFormat.format(
			                                       MsgHandler.getString("283", "Got SQLException while taking over {0}! Suspending Resource Manager"), hostToBeTakenOver));
		}

		logInfo("ResMgr.takeover()", null, "Takeover Completed!");
	}

	public void setSuspended()
	{
		this.isSuspended = true;
	}

	public void setResumed()
	{
		this.isSuspended = false;

	}

	//Keep Alive Related methods


	/**
	 * Creates the URI to be used for locating a remote HPIAResourceManager on another node
	 * @param machineNameOrIpStr the host name or ip of the remote node
	 * @param port rmi port of the remote resource manager of this node
	 * @return the uri on which the remote HPIAResourceManager can be contacted
	 */
	private static URI getResMgrBindingURI(String machineNameOrIpStr, int port)
	throws URISyntaxException
	{
		return new URI("rmi", null, machineNameOrIpStr, port, "/" + resMgrRMIName, null, null);
	}

	/**
	 * Gets the remote session of the resource manager on the host of the given lock bean.
	 * @param lockedBean the lock bean
	 * @return the remote HPIAResourceManager, or null if it cannot be looked up
	 * @throws RMDiscardedException if the node is unknown or down
	 */
	private HPIAResourceManager getRemoteSession (ResourceLockBean lockedBean)
	throws RMDiscardedException
	{
		// Sessions are found by the host name stored in the lock row, which is taken to match the
		// node name used by nodeUp.
		return getRemoteSession(lockedBean.getHostName());
	}

	/** Get an ResMgr remote session using node name. */
	public HPIAResourceManager getRemoteSession(String nodeName)
	throws RMDiscardedException
	{
		//if a session already available, get that remote session and return it
		if (this.remoteSessions.containsKey(nodeName))
		{
			// A cached stub is reused only after a successful ping. A stub that fails the ping is
			// dropped and a new lookup follows.
			HPIAResourceManager remoteResMgr = this.remoteSessions.get(nodeName);
			try
			{
				remoteResMgr.ping();
				return remoteResMgr;
			}
			catch (RemoteException e)
			{
				//need to get a new session
				this.remoteSessions.remove(nodeName);
			}
		}
		// New lookups are serialised on the session map, so concurrent callers for different nodes
		// also wait for each other.
		synchronized (this.remoteSessions)
		{
			//need to get a new session
			try
			{
				//find the URI for the remote Resmgr
				URI remoteURI = null;

				// Only nodes reported by nodeUp have a URI. Others are refused with
				// RMDiscardedException, while lookup failures below return null; lockNotify treats
				// both as a failed notification.
				remoteURI = this.nodeToResMgr.get(nodeName);
				if (remoteURI == null)
				{
					logWarning("ResMgr.getRemoteSession", null, "Tried to connect to an unknown/offline HPSA Cluster Node ResMgr: " + nodeName);
					throw new RMDiscardedException("The node " + nodeName + " is unknown or is down");
				}
				String bindingStr = remoteURI.toString();

				this.logDebug2("ResMgr.getRemoteSession", null, "Getting a new session for node " + nodeName + " with Host "
				                                                + remoteURI.getHost() + " and Port " + remoteURI.getPort()
				                                                + " with the lookup Str as " + bindingStr);

				//Get the Resource Manager
				HPIAResourceManager res = (HPIAResourceManager) Naming.lookup(bindingStr);
				//update the remote session
				this.remoteSessions.put(nodeName, res);
				return res;
			}
			catch (MalformedURLException e)
			{
				logDebug2("ResMgr.getRemoteSession", null, "Got Exception " + e.getClass().getName());
				logDebug2("ResMgr.getRemoteSession", null, "Got Exception Mesage " + e.getMessage());
				return null;
			}
			catch (RemoteException e)
			{
				logDebug2("ResMgr.getRemoteSession", null, "Got Exception " + e.getClass().getName());
				logDebug2("ResMgr.getRemoteSession", null, "Got Exception Mesage " + e.getMessage());
				return null;
			}
			catch (NotBoundException e)
			{
				logDebug2("ResMgr.getRemoteSession", null, "Got Exception " + e.getClass().getName());
				logDebug2("ResMgr.getRemoteSession", null, "Got Exception Mesage " + e.getMessage());
				return null;
			}

		}
	}

	/**
	 * Notifies a thread waiting on this host that the lock has been released to it.
	 * Updates the lock record of the notified thread, deletes the released lock and wakes up the thread.
	 *
	 * @param notifiedResourceLockBean the lock bean of the thread to be notified
	 * @param threadName               the thread releasing the lock
	 * @param lockArgs                 the lock args
	 * @param lockId                   the id of the released lock
	 * @throws RemoteException
	 * @throws RMThreadNotFoundException
	 * @throws SQLException
	 * @throws RMSuspendedException
	 */
	public void lockReleaseNotification (ResourceLockBean notifiedResourceLockBean,String threadName,String lockArgs,
										 int lockId)
	throws RemoteException ,RMConnectivityException,RMLockNotFoundException,RMSuspendedException,RMThreadNotFoundException,SQLException
	{
		// Called over RMI by the releasing node. It refuses while suspended, and when the named
		// thread is not waiting in lockingTable. In one transaction it marks the waiter's row as
		// acquired, clears its notification owner and deletes the released lock, then wakes the
		// waiter. Connection failures come out as RMConnectivityException; other SQL errors are
		// rolled back and rethrown.
		if (this.isSuspended)
			throw new RMSuspendedException();

		logDebug2("ResMgr.lockReleaseNotification()", null, "Lock Release Notification - Owner Thread <" + threadName + "> Destination Thread <" + notifiedResourceLockBean.getThreadName() + ">");

		if (!this.lockingTable.containsKey(notifiedResourceLockBean.getThreadName()))
			throw new RMThreadNotFoundException();

		Connection systemDBConn = null;
		try
		{

			//update the DB entry
			systemDBConn = DBUtils.getSystemDBConnection(false);
			notifiedResourceLockBean.setLockStatus(ResourceLockBean.LOCK_ACQUIRED);
			notifiedResourceLockBean.setNotificationOwner(null);

			// False means the waiter's row is gone, for example deleted by a takeover, and the
			// hand-over fails with RMLockNotFoundException.
			boolean update = notifiedResourceLockBean.updateLock(systemDBConn);

			if (!update)
				throw new RMLockNotFoundException();
			//try deleting the lock if possible
			ResourceLockBean.deleteLock(systemDBConn, lockId);
			systemDBConn.commit();

			// The thread is woken only after the commit, so it never runs before its row says
			// acquired.
			wakeUpRMIThread(notifiedResourceLockBean.getThreadName());
		}
		catch (SQLException e)
		{
			logError("ResMgr.lockReleaseNotification()", null, e.getMessage());
			if (DBUtils.isDBConnectionFailure(e))
				throw new RMConnectivityException(e.getMessage());
			else
			{
				try
				{
					systemDBConn.rollback();
				}
				catch (SQLException sqe)
				{
					if (DBUtils.isDBConnectionFailure(sqe))
					{
						logError("ResMgr.lockReleaseNotification()", null, sqe.getMessage());
						throw new RMConnectivityException(sqe.getMessage());
					}
					else
					{
						throw sqe;
					}
				}
				throw e;
			}
		}
		finally
		{
			if (systemDBConn != null)
				DBUtils.releaseSystemDBConnection(systemDBConn);
		}

	}

	/**
	 * Same as the remote variant but works on the caller's connection, which it neither takes nor
	 * releases.
	 */
	public void lockReleaseNotification (ResourceLockBean notifiedResourceLockBean,String threadName,String lockArgs,
										 int lockId, Connection systemDBConn)
	throws RMConnectivityException,RMLockNotFoundException,RMSuspendedException,RMThreadNotFoundException,SQLException
	{
		if (this.isSuspended)
			throw new RMSuspendedException();

		logDebug2("ResMgr.lockReleaseNotification()", null, "Lock Release Notification in the same host- Owner Thread <" + threadName + "> Destination Thread <" + notifiedResourceLockBean.getThreadName() + ">");

		if (!this.lockingTable.containsKey(notifiedResourceLockBean.getThreadName()))
			throw new RMThreadNotFoundException();

		try
		{

			//update the DB entry
			notifiedResourceLockBean.setLockStatus(ResourceLockBean.LOCK_ACQUIRED);
			notifiedResourceLockBean.setNotificationOwner(null);

			boolean update = notifiedResourceLockBean.updateLock(systemDBConn);

			if (!update)
				throw new RMLockNotFoundException();
			//try deleting the lock if possible
			ResourceLockBean.deleteLock(systemDBConn, lockId);
			systemDBConn.commit();

			wakeUpRMIThread(notifiedResourceLockBean.getThreadName());
		}
		catch (SQLException e)
		{
			logError("ResMgr.lockReleaseNotification()", null, e.getMessage());
			if (DBUtils.isDBConnectionFailure(e))
				throw new RMConnectivityException(e.getMessage());
			else
			{
				try
				{
					systemDBConn.rollback();
				}
				catch (SQLException sqe)
				{
					if (DBUtils.isDBConnectionFailure(sqe))
					{
						logError("ResMgr.lockReleaseNotification()", null, sqe.getMessage());
						throw new RMConnectivityException(sqe.getMessage());
					}
					else
					{
						throw sqe;
					}
				}
				throw e;
			}
		}
	}

	/**
	 * Unblocks and notifies the thread's Lock under the Lock's monitor and drops its entry. A
	 * missing entry is ignored.
	 */
	private void wakeUpRMIThread(String threadName)
	{
		synchronized (this.lockingTable)
		{
			Lock lock = this.lockingTable.get(threadName);
			if (lock != null)
			{
				synchronized (lock)
				{
					lock.setBlocked(false);
					lock.notify();
				}
			}
			this.lockingTable.remove(threadName);
		}
	}

	/**
	 * Keeps trying candidates until one is notified. Each failed candidate gets its claim undone
	 * and its job added to the skip list, so the next query passes it over. If none was notified
	 * and none skipped, the lock is deleted unless threads on other nodes still wait; if some were
	 * skipped, the lock is kept (rollback) and false is returned.
	 */
	public boolean undoLocking(ResourceLockBean initialLockedBean, Connection systemDBConn)
	throws RMConnectivityException, RMSuspendedException, SQLException, RMDiscardException
	{
		logDebug2("ResMgr.undoLocking", initialLockedBean.getXidStr(), "Releasing Lock for lock args " + initialLockedBean.getLockArgs() + " for Job ID " + initialLockedBean.getJobId());

		ResourceLockBean nextBean = null;
		Vector skippedJobs = new Vector();
		boolean resultFlag = false;
		// notify the next candidates until one of them has been notified
		while ((nextBean = ResourceLockBean.getNextCandidate(systemDBConn, initialLockedBean.getLockArgs(), this.killedJobs, skippedJobs)) != null)
		{
			System.out.println("bean found for " + nextBean.getJobId());
			nextBean.updateNotificationOwner(systemDBConn, false);
			systemDBConn.commit();

			//try notifying
			System.out.println("before notifying...");
			resultFlag = lockNotify(systemDBConn, nextBean, initialLockedBean.getXidStr(), initialLockedBean.getThreadName(), initialLockedBean.getLockArgs(), initialLockedBean.getLockId());
			if (resultFlag)
			{
				System.out.println("done!!");
				break;
			}
			System.out.println("notification failed!!");
			nextBean.updateNotificationOwner(systemDBConn, true);
			systemDBConn.commit();
			skippedJobs.add(Long.valueOf(nextBean.getJobId()));
		}
		System.out.println("lockNotify is " + resultFlag);
		if (!resultFlag)
		{
			// No skipped candidates means no candidate existed at all. Deleting the lock is then
			// allowed once threadsWaitingForLock finds no waiter on nodes that are not online and
			// resumed.
			if (skippedJobs.size() == 0)
			{
				if (ResourceLockBean.threadsWaitingForLock(systemDBConn, initialLockedBean.getLockArgs(), this.killedJobs))
				{
					systemDBConn.rollback();
					return false;
				}
				ResourceLockBean.deleteLock(systemDBConn, initialLockedBean.getLockId());
				systemDBConn.commit();
				return true;
			}
			systemDBConn.rollback();
			return false;
		}
		return true;
	}

	/**
	 * Wakes up all the suspended threads
	 */
	private void wakeUpSuspendedThreads()
	{
		// Releases every thread parked in suspendThread. Each thread then reads isDiscarded to
		// choose between giving up and retrying.
		logInfo("ResMgr.wakeUpSuspendedThreads()", null, "Waking up suspended threads, if any!");
		synchronized (this.suspendTable)
		{
			String threadName;
			Lock lock;
			for (Iterator i = this.suspendTable.keySet().iterator(); i.hasNext();)
			{
				threadName = (String) i.next();
				lock = this.suspendTable.get(threadName);
				if (lock != null)
				{
					synchronized (lock)
					{
						lock.setBlocked(false);
						lock.notify();
					}
				}
			}
			this.suspendTable.clear();
		}
	}

	/**
	 * Wakes up all the threads which are waiting for the locks
	 */
	private void wakeUpLockWaitingThreads()
	{
		// Used by discard. The woken threads find isDiscarded set and return false from doLocking.
		logInfo("ResMgr.wakeUpLockWaitingThreads()", null, "Waking up Threads that are waiting for the locks, if any!");
		synchronized (this.lockingTable)
		{
			String threadName;
			Lock lock;
			for (Iterator i = this.lockingTable.keySet().iterator(); i.hasNext();)
			{
				threadName = (String) i.next();
				lock = this.lockingTable.get(threadName);
				if (lock != null)
				{
					synchronized (lock)
					{
						lock.setBlocked(false);
						lock.notify();
					}
				}
			}
			this.lockingTable.clear();
		}
	}

	/**
	 * Interrupts all the threads executing atomic tasks
	 */
	private void interruptRunningThreads()
	{
		// The thread map is iterated under its monitor and interrupted threads are left to react.
		// Both maps are then cleared, so the threads' own later removals find nothing.
		logInfo("ResMgr.interruptRunningThreads()", null, "Interrupting Threads that are executing the atomic tasks, if any!");
		synchronized (this.runningThreads)
		{
			String threadName;
			Thread thread;
			for (Iterator i = this.runningThreads.keySet().iterator(); i.hasNext();)
			{
				threadName = (String) i.next();
				logDebug2("ResMgr.interruptRunningThreads()", null, "Interrupting Thread " + threadName);
				thread = this.runningThreads.get(threadName);
				if (thread != null)
				{
					thread.interrupt();
				}
			}
		}
		this.runningThreads.clear();
		this.threadsLocksToBeReleased.clear();
	}

	/**
	 * deleteLocksAndRecoverTransactions
	 */
	private boolean deleteLocksAndRecoverTransactions()
	{
		// Deletes this host's lock rows and recovers its transactions on one connection. The
		// result is false after a database error, which leaves the manager suspended. A discard
		// during recovery counts as success.
		logDebug2("ResMgr.deleteLocksAndRecoverTransactions()", null, "Deleting any existing locks and recovering the transactions!");
		//Delete the locks first
		boolean result = false;
		Connection systemDBConn = null;

		try
		{
			systemDBConn = DBUtils.getSystemDBConnection(false);
			ResourceLockBean.deleteLocksPerHost(systemDBConn, ResMgrUtils.getHostName());
			systemDBConn.commit();
			//recover the transactions after locks have been deleted.

			recover(ResMgrUtils.getHostName(), systemDBConn, false);
			result = true;
		}
		catch (SQLException e)
		{
		}
		catch (RMConnectivityException e)
		{
		}
		catch (RMDiscardException e)
		{
			//do nothing. let the recovery of the transactions be done during discard.
			result = true;
		}
		finally
		{
			if (systemDBConn != null)
				DBUtils.releaseSystemDBConnection(systemDBConn);
		}
		return result;
	}

	/**
	 * Retries until the task is stored (DO_AND_CHECK only) and any needed lock is held. Lost
	 * connectivity and suspension park the thread and then repeat the whole step. A discard while
	 * parked, or a failed lock wait, ends in RMDiscardException. Other SQL errors and
	 * RMJobKilledException go to the caller.
	 */
	private void storeAtomicTaskAndGetLock(int action, String currentThreadName, String taskName, String[] atomicServiceArgs, int initialState,
	                                       ArrayList<String> lockArgs, int lockCount, XID xid) throws SQLException,
				RMDiscardException, RMJobKilledException
	{
		if (lockArgs != null && !xid.getIgnoreLockArg())
			logDebug2("ResMgr.storeAtomicTaskAndGetLock", xid.toString(), "Storing Atomic Task " +taskName + " for Job ID " + xid.getJobId() + " with state as " + AtomicServices.statusToString(initialState) + " and getting Lock for Thread " + currentThreadName);
		else
			logDebug2("ResMgr.storeAtomicTaskAndGetLock", xid.toString(), "Storing Atomic Task " + taskName + " for Job ID " + xid.getJobId() + " with state as " + AtomicServices.statusToString(initialState));
		boolean again = true;
		do
		{
			Connection systemDBConn = null;
			// doLocking releases the connection itself
			boolean commit = true;
			try
			{
				systemDBConn = DBUtils.getSystemDBConnection(false);
				//Store the atomic task
				if (xid != null && action == PARPlugin.DO_AND_CHECK)
					xid.storeAtomicTask(taskName, atomicServiceArgs, initialState, systemDBConn);
				if (lockArgs != null && !xid.getIgnoreLockArg())
				{
					// Once doLocking is called it owns the connection and releases it itself, so
					// the finally block must not release it again.
					commit = false;
					boolean locked = doLocking(systemDBConn, lockArgs, lockCount, xid);
					if (!locked)
						throw new RMDiscardException();
				}
				else
				{
					systemDBConn.commit();
				}
				again = false;
			}
			catch (RMConnectivityException rme)
			{
				// Connectivity loss suspends the whole manager, not only this thread; the next
				// resume wakes the parked thread.
				this.isSuspended = true;
				boolean discard = suspendThread(currentThreadName);
				if (discard)
					throw new RMDiscardException();
			}
			catch (RMSuspendedException rme)
			{
				boolean discard = suspendThread(currentThreadName);
				if (discard)
					throw new RMDiscardException();
			}
			catch (SQLException e)
			{
				if (DBUtils.isDBConnectionFailure(e))
				{
					this.isSuspended = true;
					boolean discard = suspendThread(currentThreadName);
					if (discard)
						throw new RMDiscardException();
				}
				else
					throw e;
			}
			finally
			{
				if (systemDBConn != null)
				{
					if (commit)
						DBUtils.releaseSystemDBConnection(systemDBConn);
				}
			}
		} while (again);
	}



	/**
	 * Checks for interrupts before and after the call, so a kill or discard that comes in
	 * meanwhile turns into InterruptedException. The plug-in runs with its own class loader as the
	 * thread's context class loader, and the original is restored whatever happens. A disabled
	 * task is not run; it reports OK after the configured delay.
	 */
	private ExecutionDescriptor invokeAtomicTask(String actualTaskId, XID xid,
	                                             DataUploader dataUploader, Method atomicTaskMethod, PARPlugin parPlugin,
	                                             Object[] parameters, ClassLoader pluginClassLoader) throws InterruptedException, RemoteObjectException
	{
		ExecutionDescriptor result;
		logDebug2("ResMgr.invokeAtomicTask", xid.toString(), "Executing Atomic Task " + actualTaskId);
		ClassLoader originalClassLoader = null;
		if (Thread.currentThread().isInterrupted())
			throw new InterruptedException();
		try
		{
			if (!_isDisabledAtomicTask(actualTaskId))
			{
				logInfo("ResMgr.invokeAtomicTask", xid == null ? null : xid.toString(), MessageFormat.format(
				                                         MsgHandler.getString("286", "Invoking Atomic Task {0} for Job ID {1}"),
				                                         AtomicServices.ASPlusAction2String(actualTaskId, parameters), xid.getJobId()));
				originalClassLoader = Thread.currentThread().getContextClassLoader();
				// must set the specific classloader for the plugin before calling the invoke.
				Thread.currentThread().setContextClassLoader(pluginClassLoader);
				try
				{
					// invoke() will call plugin.task_ELEMENTID with the correct parameters and return an ExecutionDescriptor
					result = invoke(dataUploader, atomicTaskMethod, parPlugin, parameters, xid);
				}
				finally
				{
					Thread.currentThread().setContextClassLoader(originalClassLoader);
					// Cleared so the outer finally does not restore the loader a second time.
					originalClassLoader = null;
				}
				if (Thread.currentThread().isInterrupted())
					throw new InterruptedException();
			}
			else
			{
				logInfo("ResMgr.invokeAtomicTask", null, MessageFormat.format(MsgHandler.getString("287",
				                "skipping task ''{0}'' (with {1}ms delay) for Job ID {2} because it was declared disabled"), actualTaskId, Integer.toString(this.disabledTaskDelay), xid.getJobId()));
				result = new ExecutionDescriptor(ExecutionDescriptor.OK, MsgHandler.getString("288",
				                                 "skipped because it was declared disabled"));
				if (this.disabledTaskDelay > 0)
				{
					try
					{
						Thread.sleep(this.disabledTaskDelay);
					}
					catch (InterruptedException e1)
					{
						//ignored
					}
				}
			}
		}
		finally
		{
			//restore the original classloader if it has not been restored yet
			if (originalClassLoader != null)
			{
				Thread.currentThread().setContextClassLoader(originalClassLoader);
			}
		}
		logInfo("ResMgr.invokeAtomicTask", xid.toString(), MessageFormat.format(MsgHandler.getString("289",
		                "Execution of Atomic Task {0} for Job ID {1} completed"), AtomicServices.ASPlusAction2String(actualTaskId, parameters), xid.getJobId()));
		return result;
	}

	/**
	 * Gets the PAR, plug-in instance and class loader for the task from the deployment adapter,
	 * with or without an XID context. When connectivity is lost the thread parks, and a discard
	 * throws. After a resume the method returns null, which runServiceRemoteObject reports as a
	 * task that was not found.
	 */
	private Object[] getAtomicObject(String taskName, XID xid, AtomicTaskStateSaver atomicTaskStateSaver, TransactionStateSaver transactionSnapshot, DoneRequestor doneRequestor, DataUploader dataUploader, String currentThreadName) throws SQLException, RMDiscardException, Exception
	{
		logDebug2("ResMgr.getAtomicObject", xid.toString(), "Getting the PAR details for " + taskName + " for Job ID " + xid.getJobId());
		Object[] resultObj = null;
		try
		{
			if (xid == null)
			{
				//call getPARAndInstanceForAS without transaction snapshot (good for CLI context)
				resultObj = this.deploymentAdapter.getPARAndInstanceForAS(taskName, "CLI invocation - no XID context", atomicTaskStateSaver, transactionSnapshot, doneRequestor, dataUploader, this.poolManager, "No Job");
			}
			else
			{
				//call getPARAndInstanceForAS WITH transaction snapshot (for BPEL/Transaction context)
				resultObj = this.deploymentAdapter.getPARAndInstanceForAS(taskName, xid.toString(), atomicTaskStateSaver, transactionSnapshot, doneRequestor, dataUploader, this.poolManager, xid.getJobId());
			}
		}
		catch (RMConnectivityException rme)
		{
			this.isSuspended = true;
			boolean discard = suspendThread(currentThreadName);
			if (discard)
				throw new RMDiscardException();
		}
		catch (SQLException sqe)
		{

			throw sqe;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return resultObj;
	}

	/**
	 * Releases the lock held by the thread, if any, and updates the state of the atomic task,
	 * suspending the thread and retrying while the database connectivity is lost.
	 */
	private void releaseLockAndUpdateATS(ArrayList<String> lockArgs,
	                                     String currentThreadName, int finalState, XID xid,
	                                     ExecutionDescriptor result)
	throws SQLException, RMDiscardException
	{
		String lockArgsNameStr = "";
		if (lockArgs != null && !xid.getIgnoreLockArg())
		{
			lockArgsNameStr = lockArgs.toString();
			logDebug2("ResMgr.releaseLockAndUpdateATS", xid.toString(), "Releasing Lock for lock args " + lockArgsNameStr + " by thread " + currentThreadName + " for Job ID " + xid.getJobId());
		}
		else
			logDebug2("ResMgr.releaseLockAndUpdateATS", xid.toString(), "Updating Atomic Task State by thread " + currentThreadName + " for Job ID " + xid.getJobId());
		boolean again = true;

		boolean sleep = false;
		//Make sure both the operations are sequentially placed within the retry loop.
		String nextStepKey = null;
		if (lockArgs != null && !xid.getIgnoreLockArg())
			nextStepKey = "undoLocking";
		else
			nextStepKey = "update";
		do
		{
			Connection systemDBConn = null;
			try
			{
				systemDBConn = DBUtils.getSystemDBConnection(false);
				if (nextStepKey.equals("undoLocking"))
				{
					releaseLock(systemDBConn, lockArgsNameStr, currentThreadName, xid.getJobId(), xid.toString());
					nextStepKey = "update";
				}
				if (nextStepKey.equals("update"))
				{
					logDebug("ResMgr.releaseLockAndUpdateATS", xid.toString(), "setting state to " + AtomicServices.statusToString(finalState));
					// The stored state uses the final state from the caller and the major and
					// minor codes of the task result.
					xid.updateAtomicTaskState(finalState, result.majorCode, result.minorCode, systemDBConn);
					nextStepKey = "commit";
				}
				if (nextStepKey.equals("commit"))
				{
					systemDBConn.commit();
				}
				again = false;
			}
			catch (RMConnectivityException rme)
			{
				if (lockArgs != null && !xid.getIgnoreLockArg())
				{
					logWarning("ResMgr.releaseLockAndUpdateATS", xid.toString(),
					           MessageFormat.format(MsgHandler.getString("290",
					                                "Lost db connectivity during release of the Lock {0} by Thread {1} for Job ID {2}. Suspending Resource Manager"),
					                                lockArgsNameStr, currentThreadName, xid.getJobId()));

				}
				else
					logWarning("ResMgr.releaseLockAndUpdateATS", xid.toString(),
					           MessageFormat.format(MsgHandler.getString("471",
					                                "Lost db connectivity during task status updation by Thread {0} for Job ID {1}. Suspending Resource Manager"),
					                                currentThreadName, xid.getJobId()));
				sleep = true;
				//suspend the thread.
			}
			catch (RMSuspendedException rme)
			{
				logWarning("ResMgr.releaseLockAndUpdateATS", xid.toString(),
				           MessageFormat.format(MsgHandler.getString("291",
				                                "Found Resource Manager in suspended state during release of the Lock {0} by Thread {1} for Job ID {2}. Suspending the thread"),
				                                lockArgsNameStr, currentThreadName, xid.getJobId()));

				sleep = true;
				//suspend the thread.
			}
			catch (SQLException se)
			{
				if (DBUtils.isDBConnectionFailure(se))
				{
					if (lockArgs != null && !xid.getIgnoreLockArg())
					{
						logWarning("ResMgr.releaseLockAndUpdateATS", xid.toString(),
						           MessageFormat.format(MsgHandler.getString("536",
						                                "SQLException (db connectivity failure) during release of the Lock {0} by Thread {1} for Job ID {2}. Suspending Resource Manager"),
						                                lockArgsNameStr, currentThreadName, xid.getJobId()));
					}
					else
						logWarning("ResMgr.releaseLockAndUpdateATS", xid.toString(),
						           MessageFormat.format(MsgHandler.getString("537",
						                                "SQLException (db connectivity failure) during task state updation by Thread {0} for Job ID {1}. Suspending Resource Manager"),
						                                currentThreadName, xid.getJobId()));
					sleep = true;
				}
				else
				{
					if (lockArgs != null && !xid.getIgnoreLockArg())
						logWarning("ResMgr.releaseLockAndUpdateATS", xid.toString(),
						           MessageFormat.format(MsgHandler.getString("473",
						                                "Got SQLException during release of the Lock {0} by Thread {1} for Job ID {2} : {3} - {4}"),
						                                lockArgsNameStr, currentThreadName, xid.getJobId(), Integer.valueOf(se.getErrorCode()), se.toString()));
					else
						logWarning("ResMgr.releaseLockAndUpdateATS", xid.toString(), MessageFormat.format(MsgHandler.getString("474",
						           "Got SQLException during task status updation by Thread {0} for Job ID {1} : {2} - {3}"), currentThreadName, xid.getJobId(), Integer.valueOf(se.getErrorCode()), se.toString()));
					// SQL errors that are not connectivity failures are logged and rethrown at
					// once; this loop does not retry them.
					throw se;
				}


			}
			finally
			{
				if (systemDBConn != null)
					DBUtils.releaseSystemDBConnection(systemDBConn);
			}
			// Parking happens after the connection has been released, so a parked thread holds no
			// connection. A discard ends the loop with RMDiscardException; a resume repeats the
			// pending step.
			if (sleep)
			{
				this.isSuspended = true;
				sleep = false;
				boolean discard = suspendThread(currentThreadName);
				if (discard)
					throw new RMDiscardException();
			}
		} while (again); //end of retry loop
	}


	/**
	 * Waits until current activities are completed
	 *
	 */
	public void waitTillAllThreadsAreCompleted()
	{
		// Blocks an operator suspend until the last active thread in runServiceRemoteObject sends
		// its notify. It returns at once if nothing is active or the suspend was not an operator
		// one. A single notify or an interrupt ends the wait.
		if (this.isOperatorSuspend)
		{
			if (this.runningThreads.isEmpty() && this.threadsLocksToBeReleased.isEmpty())
				return;
			synchronized (this.suspendWaitObject)
			{
				logInfo("ResMgr.suspend()", null, "Resource manager waiting for active threads to finish processing....");
				try
				{
					this.suspendWaitObject.wait();
				}
				catch (InterruptedException e)
				{
					// do nothing.
				}
			}
		}
	}

	/**
	 * Changes the priority of a job, unless its transaction is rolling back or rolled back. A lock
	 * row still waiting gets the new priority in the database, and the in-memory XID and task
	 * store are updated as well. The return value tells only whether a waiting lock row was
	 * updated, so false can still come with a changed in-memory priority.
	 */
	public boolean changePriority(long jobID, int newPriority) throws SQLException
	{


		Connection systemDBConn = null;
		boolean result = false;
		XID activeXid = null;
		try
		{

			systemDBConn = DBUtils.getSystemDBConnection(false);
			synchronized (this.XIDs)
			{
				Iterator xidIterator = this.XIDs.keySet().iterator();
				while (xidIterator.hasNext())
				{
					XID candidateXid = this.XIDs.get(xidIterator.next());
					String jobId = candidateXid.getJobId();

					if (!jobId.equals(String.valueOf(jobID)))
					{
						continue;
					}
					activeXid = candidateXid;

					int state = activeXid.getState();
					// job is aborting or aborted
					if ((state == XIDStates.ROLLING_BACK) || (state == XIDStates.ROLLED_BACK))
					{
						return result;
					}
					else
					{
						break;
					}
				}
			}

			synchronized (this.runningResourceBeans)
			{
				Iterator itr = this.runningResourceBeans.keySet().iterator();
				while (itr.hasNext())
				{
					Object key = itr.next();
					ResourceLockBean lockBean = this.runningResourceBeans.get(key);
					long jobId = lockBean.getJobId();
					if (jobId == jobID)
					{
						int lockStatus = lockBean.getLockStatus();
						if (lockStatus == ResourceLockBean.WAITING)
						{
							// rowLock runs on the same connection right before the update, and the
							// commit ends both.
							ResourceLockBean.rowLock(systemDBConn);
							result = lockBean.updatePriority(systemDBConn, newPriority);
							systemDBConn.commit();
							lockBean.setPriority(newPriority);
							break;

						}
					}
				}
			}

			if (activeXid != null)
			{
				String priority = String.valueOf(newPriority);
				activeXid.setPriority(priority);
				activeXid.getTaskStore().setPriority(priority);
			}

		}
		catch (SQLException sqle)
		{
			logError("ResMgr.changePrioroity()", null, sqle.getMessage());
			if (DBUtils.isDBConnectionFailure(sqle))
			{
				// Connectivity failures reach the caller as an SQLException with a fixed message.
				throw new SQLException("Unable to get the database connection");
			}
			else
				throw sqle;

		}
		catch (RMConnectivityException sqle)
		{
			logError("ResMgr.changePriority()", null, sqle.getMessage());
			throw new SQLException("Unable to get the database connection");

		}
		finally
		{
			if (systemDBConn != null)
				DBUtils.releaseSystemDBConnection(systemDBConn);
		}

		return result;

	}


	/**
	 * Kills the job with the given id.
	 * A thread waiting for a lock is woken up (3), a running thread is interrupted (2),
	 * otherwise the status of the job is checked (see checkStatus).
	 */
	public int killJob(long jobID)
	{


		// Return codes: 3 when a lock-waiting thread was woken, 2 when a running thread was
		// interrupted, otherwise the checkStatus result. 1 means the job is unknown here, 4 means
		// it is known but has no active thread. A 0 stays only when the waiting thread's Lock is
		// no longer in lockingTable.
		int result = 0;
		String threadName = null;
		boolean waitingForLock = false;
		boolean threadFound = false;
		//Look for the lock thread of the job.
		synchronized (this.runningResourceBeans)
		{
			Iterator itr = this.runningResourceBeans.keySet().iterator();
			while (itr.hasNext())
			{
				Object key = itr.next();
				threadName = (String) key;

				ResourceLockBean lockBean = this.runningResourceBeans.get(key);
				if (lockBean == null)
					continue;
				long tempId = lockBean.getJobId();
				if (tempId == jobID)
				{
					threadFound = true;

					int lockStatus = lockBean.getLockStatus();
					if (lockStatus == ResourceLockBean.WAITING)
					{
						waitingForLock = true;
					}
					break;
				}
			}
		}

		synchronized (this.killedJobs)
		{
			this.killedJobs.addElement(new Long(jobID));
		}
		if (threadFound)
		{
			if (waitingForLock)
			{
				synchronized (this.lockingTable)
				{
					Lock lock = this.lockingTable.get(threadName);
					if (lock != null)
					{
						synchronized (lock)
						{
							lock.setBlocked(false);
							lock.notify();
							result = 3;
						}
					}
				}
			}
			else
			{
				// A job whose lock is held but whose thread is not inside the plug-in, for example
				// while it releases the lock, falls back to checkStatus.
				boolean isRunning = this.runningThreads.containsKey(threadName);
				if (isRunning)
				{
					synchronized (this.runningThreads)
					{
						Thread thread = this.runningThreads.get(threadName);
						thread.interrupt();  //do not wait. The job has been killed
						//will be removed from the hashtable by the thread itself.
						result = 2;
					}
				}
				else
				{
					result = checkStatus(jobID);
				}
			}
		}
		else
		{
			result = checkStatus(jobID);
		}
		return result;
	}


	/**
	 * This method is used during a killJob to check the status of a Job in the XIDs HashMap.
	 * It is called when no Thread is located for that Job ID.
	 * Returns 1 if the job is not found on this node (the kill entry is removed again),
	 * 4 if the job is still in the node.
	 */
	private int checkStatus(long jobID)
	{
		//look for the job with same job id in the XIDs hashmap
		boolean jobFound = false;
		// Job ids are compared as numbers, for example "0042" matches 42. An unknown job has its
		// kill mark removed again so it does not stay in the list.
		synchronized (this.XIDs)
		{
			Iterator xidIterator = this.XIDs.keySet().iterator();
			while (xidIterator.hasNext())
			{
				Object activeXIDObj = this.XIDs.get(xidIterator.next());
				if (activeXIDObj == null)
					continue;
				XID activeXid = (XID) activeXIDObj;
				String jobId = ((XID) activeXid).getJobId();
				if (new Long(jobId).longValue() == jobID)
				{
					jobFound = true;
					break;
				}
			}
		}
		if (!jobFound)
		{
			synchronized (this.killedJobs)
			{
				this.killedJobs.remove(new Long(jobID));
			}
			return 1;
		}
		return 4;
	}

	/**
	 * Deletes (release == false) or releases (release == true) the lock held by the thread of a killed job.
	 */
	private void releaseAndDeleteLock(XID xid, String threadName, boolean release)
	{
		// Deletes (release false) or passes on (release true) the lock of a killed job's thread,
		// after an optional configured sleep. Connectivity loss parks the thread and retries,
		// whatever the discard flag says. Other SQL errors are rolled back and end the attempt.
		// The bean is removed from runningResourceBeans in both cases.
		ResourceLockBean lock = null;
		synchronized (this.runningResourceBeans)
		{
			lock = this.runningResourceBeans.get(threadName);
		}
		if (lock != null)
		{
			boolean done = false;
			while (!done)
			{
				Connection systemDBConn = null;
				try
				{
					systemDBConn = DBUtils.getSystemDBConnection(false);
					if (!release)
					{
						long sleepInterval = RMConfiguration.getDeleteLockSleepInterval();
						// The sleep gives way to other lock activity; its length comes from the
						// static configuration, not from rmConfig.
						if (sleepInterval > 0l)
						{
							this.logInfo("ResMgr.releaseAndDeleteLock", xid.toString(), MessageFormat.format(MsgHandler.getString("475", "Attempting to delete lock for lock args {0}, for killed job# {1} by thread {2}"), lock.getLockArgs(), xid.getJobId(), threadName));
							Object o = new Object();
							synchronized (o)
							{
								try
								{
									o.wait(sleepInterval);
								}
								catch (InterruptedException e)
								{
									//do nothing
								}

							}
						}
						ResourceLockBean.rowLock(systemDBConn);
						ResourceLockBean.deleteLock(systemDBConn, lock.getLockId()); //from DB
						synchronized (this.lockingTable)
						{
							this.lockingTable.remove(threadName);
						}
					}
					else
					{
						long sleepInterval = RMConfiguration.getReleaseLockSleepInterval();
						if (sleepInterval > 0l)
						{
							this.logInfo("ResMgr.releaseAndDeleteLock", xid.toString(), MessageFormat.format(MsgHandler.getString("476", "Attempting to relase lock for lock args {0}, for killed job# {1} by thread {2}"), lock.getLockArgs(), xid.getJobId(), threadName));
							Object o = new Object();
							synchronized (o)
							{
								try
								{
									o.wait(sleepInterval);
								}
								catch (InterruptedException e)
								{
									//do nothing
								}

							}
						}
						undoLocking(systemDBConn, lock.getLockArgs(), threadName, xid.getJobId(), xid.toString(), lock.getLockId());
					}

					systemDBConn.commit();
					done = true;
					continue;
				}
				catch (RMConnectivityException rme)
				{
					this.suspendThread(threadName);
					continue;
				}
				catch (SQLException sqle)
				{
					if (DBUtils.isDBConnectionFailure(sqle))
					{
						this.suspendThread(threadName);
						continue;
					}
					else
					{
						try
						{
							systemDBConn.rollback();
						}
						catch (SQLException sqle1)
						{
							logError("ResMgr.releaseAndDeleteLock", xid.toString(), "Ignoring SQLException when rollingback the transaction when releasing lock for a killed job!");
						}
						done = true;
						continue;
					}
				}
				finally
				{
					if (systemDBConn != null)
						DBUtils.releaseSystemDBConnection(systemDBConn);
				}
			}
			synchronized (this.runningResourceBeans)
			{
				this.runningResourceBeans.remove(threadName);
			}
		}

	}



	/**
	 * The lock key is the PAR's string form followed by the selected call arguments. The PAR's
	 * indices count the action at position 0. For example, indices {1,3} with parameters {action,
	 * "a", "b", "c"} give ["P", "a", "c"] for a PAR whose string form is "P". A PAR without
	 * locking gives null.
	 */
	private ArrayList<String> getLockingArgs(PAR par, Object[] parameters)
	{
		ArrayList<String> lockArgs = null;

		if (!par.getNoLock())
		{
			int[] lockingArgsIntegers = par.getLockingArgs();
			String[] lockingArgsStrings = new String[lockingArgsIntegers.length];
			lockArgs = new ArrayList<String>();
			lockArgs.add(par.toString());
			for (int k = 0; k < lockingArgsIntegers.length; k++)
			{
				lockingArgsStrings[k] = (String) parameters[lockingArgsIntegers[k]];
				lockArgs.add(lockingArgsStrings[k]);
			}

		}
		return lockArgs;
	}


	/// get methods needed for cross-module access
	public UIDGenerator getUidGenerator()
	{
		return this.uidGenerator;
	}

	public Logger getLog()
	{
		return this.log;
	}


	/**
	 * The pool operations below pass their arguments to the pool manager and let its exceptions
	 * reach the caller unchanged.
	 */
	public List<PoolInstanceInfo> getRunningPoolsInfo(List<PoolID> poolIds)
	{
		return this.poolManager.getRunningPoolsInfo(poolIds);
	}


	public void createPool(PoolConfigurationDescriptor pd)
	throws PoolRunningException, PoolAlreadyCreatedException, PoolingException, RMConnectivityException
	{

		this.poolManager.createPool(pd);


	}

	public void updatePool(PoolConfigurationDescriptor pd)
	throws PoolNotCreatedException, PoolingException, RMConnectivityException
	{

		this.poolManager.updatePool(pd);


	}

	public void deletePool(PoolID poolId)
	throws PoolRunningException, PoolNotCreatedException, PoolingException, RMConnectivityException
	{

		// Pools are named by plug-in and pool name, taken from the PoolID.
		this.poolManager.deletePool(poolId.plugInName, poolId.poolName);


	}


	public void enablePool(PoolID poolId)
	throws PoolNotCreatedException, PoolingException, RMConnectivityException
	{
		this.poolManager.enablePool(poolId.plugInName, poolId.poolName);
	}

	public void disablePool(PoolID poolId)
	throws PoolNotCreatedException, PoolingException, RMConnectivityException
	{
		this.poolManager.disablePool(poolId.plugInName, poolId.poolName);
	}


	public void resumePool(PoolID poolId, String description) throws PoolClosedException, PoolNotFoundException
	{

		this.poolManager.resumePool(poolId.plugInName, poolId.poolName, description);


	}



	public void stopPool(PoolID poolId) throws RemoteObjectException, PoolNotFoundException
	{

		this.poolManager.stopPool(poolId.plugInName, poolId.poolName);


	}

	public void killPool(PoolID poolId) throws RemoteObjectException, PoolNotFoundException
	{

		this.poolManager.killPool(poolId.plugInName, poolId.poolName);


	}

	public void suspendPool(PoolID poolId, String description)
	throws PoolClosedException, PoolNotFoundException
	{

		this.poolManager.suspendPool(poolId.plugInName, poolId.poolName, description);


	}

	public void register(PoolConfigurationDescriptor info)
	throws RemoteObjectException, PoolInvalidConfigurationException, RMConnectivityException,
				   PoolingException
	{

		this.poolManager.registerPool(info);


	}

	public void unregister(PoolID poolId)
	throws PoolRunningException, PoolNotFoundException, RMConnectivityException, PoolingException
	{

		this.poolManager.unregisterPool(poolId.plugInName, poolId.poolName);


	}

	public void setPoolConfiguration(PoolConfigurationDescriptor poolDescriptor)
	throws PoolIllegalConfigurationChangeException, PoolInvalidConfigurationException, PoolNotFoundException
	{
		this.poolManager.setPoolConfiguration(poolDescriptor);
	}

	/**
	 * Set the queue before indexed logging is enabled or log search is used; both read it.
	 */
	protected void setQueue(final LinkedBlockingQueue<LogQueueEntry> queue)
	{
		this.queue = queue;
	}

	/**
	 * Collects log entries until maxItems are gathered or timeout milliseconds have passed. Each
	 * poll waits only for the time left. For example, timeout 1000 and maxItems 10 return at the
	 * latest after about a second, possibly with fewer than 10 entries. A zero timeout returns an
	 * empty list, and an interrupt returns what has been gathered so far.
	 */
	public List<LogQueueEntry> getLogSearchItems(final long timeout, final long maxItems)
	{
		final long giveUpTime = System.currentTimeMillis() + timeout;
		final List<LogQueueEntry> list = new LinkedList<LogQueueEntry>();

		long timeRemaining;
		long now;

		while (((now = System.currentTimeMillis()) < giveUpTime) && (list.size() < maxItems))
		{
			try
			{
				timeRemaining = giveUpTime - now;
				LogQueueEntry item = this.queue.poll(timeRemaining, TimeUnit.MILLISECONDS);

				if (item != null)
				{
					list.add(item);
				}
			}
			catch (InterruptedException ex)
			{
				return list;
			}
		}

		return list;
	}

}
