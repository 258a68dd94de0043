package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolState;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolID;
import com.hp.ov.activator.pooling.data.PoolInstanceInfo;
import com.hp.ov.activator.pooling.data.PoolStateDescriptor;
import com.hp.ov.activator.pooling.data.PoolStatusDescriptor;
import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.UploadedData;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.exception.RMDiscardedException;
import com.hp.ov.activator.resmgr.kernel.PMConfiguration;
import com.hp.ov.activator.resmgr.kernel.ResMgr;
import com.hp.ov.activator.resmgr.kernel.XID;
import com.hp.ov.activator.resmgr.kernel.pooling.Pool;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolExhaustedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolIllegalConfigurationChangeException;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.Bean;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConfigurationBean;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConfigurationBeanFactory;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConnectionProviderConfigurationBean;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConnectionProviderConfigurationBeanFactory;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolRegistrationBean;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolRegistrationBeanFactory;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolStateBean;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolStateBeanFactory;
import com.hp.ov.activator.resmgr.kernel.pooling.util.HPSAHelper;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;
import com.hp.ov.activator.resmgr.kernel.pooling.util.WrapperImpl;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.par.PARPlugin;
import com.hp.ov.activator.resmgr.pooling.PoolLoadBalancer;
import com.hp.ov.activator.util.db.Vendor;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

public class PoolManager
{	
	// -----------------------------------------------------------------------------------------------------------
	// The locking methods
	// -----------------------------------------------------------------------------------------------------------
	/**
	 * <p>Associates a connection to a distributed lock on the data base.</p>
	 * <p>The call blocks until the lock is acquired or times out, or an error condition arises.</p>
	 *
	 * @param connection	The connection in which to acquire the lock.
	 * @param lockTimeout	The amount of time, in seconds, to block waiting for the lock
	 * 						to be acquired. Negative numbers mean not to wait at all. 0 means
	 * 						to wait without limit.
	 *
	 * @throws SQLException	Database error.
     */
    public static void lockRegistration(SimpleLogger logger, java.sql.Connection connection, int lockTimeout) throws java.sql.SQLException, com.hp.ov.activator.resmgr.exception.RMConnectivityException, TimeoutException
    {
    	if (connection == null)
    		throw new NullPointerException("PoolManager.lockRegistration: con");
    	
    	if (logger == null)
    		throw new NullPointerException("PoolManager.lockRegistration: logger");
    	
        // Oracle form of the timeout. 0 adds nothing, so the wait has no limit. A negative value
        // adds " NOWAIT", and a positive one adds " WAIT n": for example, 30 gives " WAIT 30". The
        // same text is the message of the TimeoutException thrown below.
        String timeoutClause = (lockTimeout == 0) ? "" : ((lockTimeout < 0) ? " NOWAIT" : (" WAIT " + java.lang.String.valueOf(lockTimeout)));
    	java.util.Vector<java.sql.SQLException> failures = new java.util.Vector<java.sql.SQLException>(3);
        java.sql.Statement			stmt = null;
        java.sql.ResultSet 			rs = null;
        java.sql.Savepoint 			savept = null;
  
        // Lock the lock
        try
        {
        	
        	logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("518", "Trying to acquire Pool Registration Lock through DB Connection \"{0}\" from thread \"{1}\" . Timeout: {2}s"), connection, java.lang.Thread.currentThread().getName(), lockTimeout));
        	
			stmt = connection.createStatement();
			// The savepoint marks the start of the lock attempt. On failure only the work after it
			// is rolled back, and the caller's transaction stays open.
			savept = connection.setSavepoint();
            // A FOR UPDATE row lock lasts until the transaction ends, so the lock stays held after
            // this method returns. unlockRegistration releases it by committing or rolling back.
            // If the POOL_REGISTRATION_LOCK row is missing, the query succeeds without locking
            // anything.
            String sql = "SELECT * FROM GENERIC_LOCK WHERE LOCK_NAME = 'POOL_REGISTRATION_LOCK' FOR UPDATE";
            
            // Other vendors get no WAIT clause, so the wait is bounded through the session's
            // statement_timeout in milliseconds. For example, 30 seconds is set as 30000, and 0 is
            // set as 0, which statement_timeout treats as no limit.
            if (com.hp.ov.activator.util.DBVendor.getVendor() != Vendor.Oracle)
            	if (lockTimeout >= 0)
            	{
            		stmt.execute("set statement_timeout = " + java.lang.String.valueOf(lockTimeout * 1000));
		        	stmt.executeQuery(sql);
            	}
	        	else
	        	{
		        	// A negative timeout means not waiting at all, so NOWAIT replaces the
		        	// statement timeout.
		        	sql += " NOWAIT";
		        	stmt.executeQuery(sql);
	        	}
	        else
	        	stmt.executeQuery(sql + timeoutClause);
	        
	        logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("519", "Pool Registration Lock successfully acquired through DB Connection \"{0}\" from thread \"{1}\" ."), connection, java.lang.Thread.currentThread().getName()));
        }
        catch (java.sql.SQLException e)
        {
        	// Only the failed lock attempt is undone; work done before the savepoint remains in
        	// the transaction.
        	connection.rollback(savept);	// Undo the failed lock attempt.
        	// statement_timeout is a session setting. It is put back to 0 (no limit) so that later
        	// statements on this connection are not cut short by the lock timeout.
        	if (com.hp.ov.activator.util.DBVendor.getVendor() != Vendor.Oracle)
        		stmt.execute("set statement_timeout = 0");
        	
        	// A busy-resource or lock-wait error is reported as a TimeoutException. Any other SQL
        	// error is checked for connectivity loss and rethrown as is.
        	if (com.hp.ov.activator.util.DBUtils.isResourceBusyCannotAcquireLockError(e))
        		throw new TimeoutException(java.text.MessageFormat.format("PoolManager.lockRegistration: \"{0}\".", timeoutClause));
        	else
        	{
        		logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("520", "Failure trying to acquire Pool Registration Lock through DB Connection \"{0}\" from thread \"{1}\" . Exception: {2}s"), connection, java.lang.Thread.currentThread().getName(), e));
	        	com.hp.ov.activator.resmgr.kernel.pooling.util.HPSAHelper.checkDBConnectivityException(e, failures);
	            throw e;
        	}
        }
        finally
        {
        	// The result set and the statement are closed in nested finally blocks, so the
        	// statement is closed even if closing the result set fails. Connectivity errors from
        	// closing go into failures and are handed to throwIfFirst.
        	try
	        {
	            if (rs != null)
	            	rs.close();
	        }
	        catch (java.sql.SQLException e)
	        {
	        	com.hp.ov.activator.resmgr.kernel.pooling.util.HPSAHelper.checkDBConnectivityException(e, failures);
	        	com.hp.ov.activator.resmgr.kernel.pooling.util.HPSAHelper.throwIfFirst(logger, failures);
	        
	        }
	        finally
	        {
	        	try
	        	{
		            if (stmt != null)
		            	stmt.close();
	        	}
		        catch (java.sql.SQLException e)
		        {
		        	com.hp.ov.activator.resmgr.kernel.pooling.util.HPSAHelper.checkDBConnectivityException(e, failures);
		        	com.hp.ov.activator.resmgr.kernel.pooling.util.HPSAHelper.throwIfFirst(logger, failures);
		        }
	        }
        }
    }
    
	
	/**
	 * <p>Releases the distributed lock for a connection in the data base.</p>
	 * <p>This call is not blocking, if the lock was acquired.</p>
	 *
	 * @param connection	The connection containing the lock.
	 *
	 * @throws SQLException	Database error.
     */
    public static void unlockRegistration(SimpleLogger logger, java.util.Collection<java.sql.SQLException> failures, java.sql.Connection connection, boolean commit) throws java.sql.SQLException, com.hp.ov.activator.resmgr.exception.RMConnectivityException
    {
    	if (connection == null)
    		throw new NullPointerException("PoolManager.lockRegistration: con");
        
    	if (logger == null)
    		throw new NullPointerException("PoolManager.lockRegistration: logger");
        
        logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("521", "Trying to release Pool Registration Lock through DB Connection \"{0}\" from thread \"{1}\" ."), connection, java.lang.Thread.currentThread().getName()));
        
		try
		{
			// Ending the transaction releases the FOR UPDATE row lock taken in lockRegistration.
			// Commit keeps the work done while the lock was held; rollback discards it together
			// with the lock.
			if (commit)
				connection.commit();
			else
				connection.rollback();
		}
		catch (java.sql.SQLException e)
		{
			logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("522", "Failure trying to release Pool Registration Lock through DB Connection \"{0}\" from thread \"{1}\" . Exception: {2}"), connection, java.lang.Thread.currentThread().getName(), e));
            // Connectivity errors are recorded in the caller's failures collection before the SQL
            // error is rethrown.
            com.hp.ov.activator.resmgr.kernel.pooling.util.HPSAHelper.checkDBConnectivityException(e, failures);
            throw e;
		}
		
        logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("523", "Pool Registration Lock successfully released through DB Connection \"{0}\" from thread \"{1}\" ."), connection, java.lang.Thread.currentThread().getName()));
    }
    
	
	/**
	 * Runs runExclusive on a borrowed database connection while holding the cluster-wide
	 * registration lock. Everything written by runExclusive is committed only if it returns
	 * normally; any exception rolls it all back. The connection is always returned to providerDB.
	 */
	private abstract class PoolingDistributedExclusiveRoutine
	{
        public java.lang.Object run() throws PoolingException, com.hp.ov.activator.resmgr.exception.RMConnectivityException
        {
        	java.lang.Object res = null;
        	Vector<SQLException> failures = new java.util.Vector<SQLException>();
        	
            // The connection is borrowed before the try, so a failed borrow leaves nothing to
            // release.
            java.sql.Connection connection = providerDB.borrow();
            try
            {
            	// Lock
		        PoolManager.lockRegistration(logger, connection, DEFAULT_REGISTRATION_LOCK_TIMEOUT);
		        
		        // Run
		        boolean	commit;
		        
			    // commit turns true only after runExclusive returns, so an exception from it leads
			    // to a rollback. The finally block releases the lock in both cases.
			    commit = false;
				try
				{
			        res = runExclusive(connection);
			    	commit = true;
				}
				finally
				{
			        // Unlock
			        PoolManager.unlockRegistration(logger, failures, connection, commit);
				}
            }
            catch (java.util.concurrent.TimeoutException e)
            {
            	throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
            }
            catch (java.sql.SQLException e)
            {
            	HPSAHelper.checkDBConnectivityException(e, failures);
            	throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
            }
            finally
            {
            	// Runs even when the unlock itself failed, so the borrowed connection is never
            	// kept.
            	providerDB.release(connection);
            }
            
            return res;
        }
		
		/**
		 * Runs inside the transaction that holds the registration lock. Committing or rolling back
		 * here would end that transaction and release the lock early. Exceptions other than
		 * SQLException pass through run unchanged after the rollback.
		 */
		protected abstract java.lang.Object runExclusive(java.sql.Connection con) throws java.sql.SQLException, PoolingException, com.hp.ov.activator.resmgr.exception.RMConnectivityException;
	}
	
	
	// -----------------------------------------------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------------------------------------------
	private static int DEFAULT_EXTERNAL_POOL_LOCATIONS_CACHE_SIZE = 256;
	/**
	 * 0 makes lockRegistration wait for the lock without limit.
	 */
	private static int DEFAULT_REGISTRATION_LOCK_TIMEOUT = 0; // Never return
	
	
	// -----------------------------------------------------------------------------------------------------------
	// Static data
	// -----------------------------------------------------------------------------------------------------------
	/**
	 * Class to hold the PARPlugin data needed for Connection instantiation.
	 */
	public static class PARPluginPoolingData
	{
		public java.lang.ClassLoader PARClassLoader;
		public PARContext globalPARContext;
		public java.lang.String defaultConnectionFactory;
		
		public PARPluginPoolingData(java.lang.ClassLoader PARClassLoader, PARContext globalPARContext, java.lang.String defaultConnectionFactory)
		{
			this.PARClassLoader = PARClassLoader;
			this.globalPARContext = globalPARContext;
			this.defaultConnectionFactory = defaultConnectionFactory;
		}
	}
	
	
	// -----------------------------------------------------------------------------------------------------------
	// Field members
	// -----------------------------------------------------------------------------------------------------------
	private SimpleLogger												logger;
	private DBProvider													providerDB;
	private PMConfiguration 											config;
																	
	private java.lang.Object											configMutex = new java.lang.Object();										// Mutex to set the configuration
	private PARPluginPoolingDataProvider								providerPARPluginPoolingData;												// To instantiate Connections.
	private java.lang.String											localClusterNodeName;														// Fully qualified name of the node in the cluster.
	private PoolLoadBalancer											poolLoadBalancer;															// To administrate Pools in the cluster.
	/**
	 * Every access synchronizes on this map itself.
	 */
	private java.util.Map<java.lang.String, Pool> 						hostedPoolsMap = new java.util.HashMap<java.lang.String, Pool>();			// Pools present on this node. Key is the pool ID.
	/**
	 * Set by discard and cleared by resume. While it is set, registerPool refuses to register new
	 * pools.
	 */
	private boolean														isDiscarded;																// Discard Pending when the PM is Discarded.
	/**
	 * Insertion-ordered map. cacheExternalPoolLocation caps it at
	 * DEFAULT_EXTERNAL_POOL_LOCATIONS_CACHE_SIZE entries by evicting the first one, and every
	 * access synchronizes on the map itself.
	 */
	private java.util.Map<java.lang.String, java.lang.String>			externalPoolsLocationsMap = new java.util.LinkedHashMap<java.lang.String, java.lang.String>(DEFAULT_EXTERNAL_POOL_LOCATIONS_CACHE_SIZE); // Cache of Pools in the cluster but not on this node.  Key is the pool key. Value is the Pool location.

	/**
	 * Thread-data key for the single connection a thread may have borrowed at a time.
	 */
	private static final java.lang.String								THREAD_DATA_CONNECTION = "PoolManager.Connection";
	
	
	// -----------------------------------------------------------------------------------------------------------
	// Constructors and setters/getters
	// -----------------------------------------------------------------------------------------------------------
    /**
     * Creates a new PoolManager.
     *
     * @param logger						Where log entries must be sent.
     * @param providerDB					A provider for the data base connections.
     * @param poolLoadBalancer				The object where to rely the administration of the pools and balance of
     * 										pool types to node assignation.
     * @param localClusterNodeName			The Fully Qualified name of this node in the cluster.
     * @param providerPARPluginPoolingData	A provider for the PARPlugin pooling data, to instantiate Connections.
     * @param config			 			Tuning parameters of the Pool Manager 
     */
    public PoolManager
    	(
    		SimpleLogger				logger,
    		DBProvider					providerDB,
    		PoolLoadBalancer			poolLoadBalancer,
    		java.lang.String			localClusterNodeName,
    		PARPluginPoolingDataProvider	providerPARPluginPoolingData,
    		PMConfiguration				config
    	)
    {
    	if (logger == null)
    		throw new NullPointerException(getClass().getName() + ".PoolManager: logger.");
    	this.logger = logger;
    	
    	if (providerDB == null)
    		throw new NullPointerException(getClass().getName() + ".PoolManager: providerDB.");
    	this.providerDB = providerDB;
    	
    	if (poolLoadBalancer == null)
    		throw new NullPointerException(getClass().getName() + ".PoolManager: poolLoadBalancer.");
    	this.poolLoadBalancer = poolLoadBalancer;
    	
    	if (Helper.Strings.isEmptyString(localClusterNodeName))
    		throw new IllegalArgumentException(getClass().getName() + ".PoolManager: localClusterNodeName.");
    	this.localClusterNodeName = localClusterNodeName;
    	
    	if (providerPARPluginPoolingData == null)
    		throw new IllegalArgumentException(getClass().getName() + ".PoolManager: providerPARPluginPoolingData.");
    	this.providerPARPluginPoolingData = providerPARPluginPoolingData;
    	
    	setConfiguration(config);
    }
    
    
    /**
     * Sets the configuration.
     *
     * @param config 	 	Tuning parameters of the Pool Manager
     */
    public void setConfiguration(PMConfiguration config)
    {
    	if (config == null)
    		throw new NullPointerException(getClass().getName() + "#setConfiguration: config.");
    	
    	// setPoolConfigurationDefaults reads config under the same mutex, so one call sees a
    	// single configuration for all its defaults.
    	synchronized (configMutex)
    	{
    		this.config = config;
    	}
    }

    
    /**
     * Indicates if the Pool Manager is in the isDiscarded state.
     *
     * @return True if the Pool Manager is in the isDiscarded state.
     */
    private boolean isDiscarded()
    {
    	return isDiscarded;
    }

    
    /**
     * Sets the isDiscarded state.
     *
     * @param isDiscarded True if the Pool Manager is in the isDiscarded state.
     */
    private void setDiscarded(boolean isDiscarded)
    {
    	this.isDiscarded = isDiscarded;
    }

    
	// -----------------------------------------------------------------------------------------------------------
	// Methods to manage the cache of external pool locations
	// -----------------------------------------------------------------------------------------------------------
    /**
     * Adds a remote resource manager for a Pool in the cache. Does nothing for local Pools.
     *
     * @param poolID   			Pool ID.
     * @param nodeName   		nodeName of the Resource manager where the Pool is hosted.
     */
    private void cacheExternalPoolLocation(java.lang.String poolID, java.lang.String nodeName)
    {
    	if (localClusterNodeName.equals(nodeName))			// A local Pool.
    		return;
    	
    	synchronized(externalPoolsLocationsMap)
    	{
    	    // The first entry in a LinkedHashMap's order is the oldest one, counting entries
    	    // refreshed by tryRedirect as new. With 256 entries cached, adding another drops that
    	    // first one.
    	    if (externalPoolsLocationsMap.size() >= DEFAULT_EXTERNAL_POOL_LOCATIONS_CACHE_SIZE)
			{
				java.util.Iterator<java.util.Map.Entry<java.lang.String, java.lang.String>> entries = externalPoolsLocationsMap.entrySet().iterator();
				entries.next();		// Discard the oldest
				entries.remove();
			}
    	    externalPoolsLocationsMap.put(poolID, nodeName);
    	}
    }
    
    
    /**
     * Removes a remote resource manager for a Pool from the cache. Does nothing if not present.
     *
     * @param poolID   		Pool ID.
     * @param nodeName   	nodeName of the Resource manager where the Pool is hosted.
     */
    private void uncacheExternalPoolLocation(java.lang.String poolID, java.lang.String nodeName)
    {
    	synchronized(externalPoolsLocationsMap)
    	{
    		java.lang.String node = externalPoolsLocationsMap.get(poolID);
    		
    		// The entry is removed only if it still points to nodeName, so a newer location cached
    		// for the same pool is kept.
    		if (node != null && node.equals(nodeName))
    			externalPoolsLocationsMap.remove(poolID);
    	}
    }
    
    
    /**
     * Obtains the node name of a remote resource manager for a Pool from the cache and redirects to that node.
     * Does nothing if not present.
     *
     * @param poolID	Pool ID.
     *
     * @throws RemoteObjectException	When an external node has been found, redirects to that node.
     */
    private void tryRedirect(java.lang.String poolID) throws RemoteObjectException
    {
    	java.lang.String nodeName;
    	
    	synchronized(externalPoolsLocationsMap)
    	{
    		// Removing and re-putting moves the entry to the end of the LinkedHashMap's order.
    		// Pools that are looked up often are therefore the last to be evicted.
    		nodeName = externalPoolsLocationsMap.remove(poolID);
    		
    		if (nodeName != null)
    			externalPoolsLocationsMap.put(poolID, nodeName);
    	}
    	
    	if (nodeName != null)
    		throw new RemoteObjectException(nodeName, poolID);
    }
    
    
    /**
     * Obtains the Fully qualified Cluster node name of a remote resource manager for a Pool and redirects to that node.
     *
     * @param poolID   		Pool ID.
     * @param nodeName   	nodeName of the Resource manager where the Pool is hosted.
     *
     * @throws RemoteObjectException	When an external node has been found, redirects to that node.
     */
    private void redirect(java.lang.String poolID, java.lang.String nodeName) throws RemoteObjectException
    {
    	// Checks
    	if (Helper.Strings.isEmptyString(nodeName))
    		throw new IllegalArgumentException(getClass().getName() + ".redirect: nodeName.");
    	
    	if (localClusterNodeName.equals(nodeName))
    		throw new java.lang.InternalError(getClass().getName() + ".redirect: Cannot redirect to the local node.");
    	
    	// The location is cached first, so the next getLocalPool redirects without going to the
    	// database. The exception is always thrown; this method never returns normally.
    	cacheExternalPoolLocation(poolID, nodeName);
        throw new RemoteObjectException(nodeName, poolID);
    }
    
    
	// -----------------------------------------------------------------------------------------------------------
	// Methods to get a Pool
	// -----------------------------------------------------------------------------------------------------------
    /**
     * Sets the configuration defaults for the configuration description of a Pool.
     *
     * @param	regConfig	Pool configuration.
     */
    private void setPoolConfigurationDefaults(PoolConfigurationDescriptor regConfig)
    {
    	synchronized (configMutex)
    	{
			for(PoolConnectionProviderConfigurationDescriptor connProvDescriptor : regConfig.getConnectionProviderConfigurations())
			{
				// A negative value means unset and is replaced by the manager default; 0 is kept
				// as given. The descriptor is changed in place, while configMutex keeps config
				// from changing during the loop.
				if (connProvDescriptor.getInitTOut() < 0)			connProvDescriptor.setInitTOut(config.getConnProvDefaultInitTOut());
				if (connProvDescriptor.getCreationTOut() < 0)		connProvDescriptor.setCreationTOut(config.getConnProvDefaultCreationTOut());
				if (connProvDescriptor.getVerificationTOut() < 0)	connProvDescriptor.setVerificationTOut(config.getConnProvDefaultVerificationTOut());
				if (connProvDescriptor.getCleanDestructionTOut() < 0)	connProvDescriptor.setCleanDestructionTOut(config.getConnProvDefaultCleanDestructionTOut());
				if (connProvDescriptor.getForcedDestructionTOut() < 0)	connProvDescriptor.setForcedDestructionTOut(config.getConnProvDefaultForcedDestructionTOut());
				if (connProvDescriptor.getCleanupDelay() < 0)		connProvDescriptor.setCleanupDelay(config.getConnProvDefaultCleanupDelay());
			}
    	}
    }
    
    
    /**
     * Obtains a Pool from a configuration. A new Pool is registered and created if needed.
     *
     * @param regConfig		The configuration of the Pool.
     * @param persist		If the configuration must be persisted when new.
     *
     * @return	Pool if there was a Pool for the plug name --> pool name pair.
     *
     * @throws PoolClosedException		The Pool has been administratively disabled.
     * @throws PoolInvalidConfigurationException	The configuration of the Pool has changed.
     * @throws RemoteObjectException	The Pool is in another cluster node.
     * @throws PoolingException			The Pool has been Killed
     * @throws RMConnectivityException	DB connectivity problem.
     * @throws InternalError			Reserved for unhandled exceptions.
     */
    private Pool registerPool(PoolConfigurationDescriptor regConfig, boolean persist) throws com.hp.ov.activator.resmgr.exception.RMConnectivityException, RemoteObjectException, PoolInvalidConfigurationException, PoolingException
    {
    	// Kill signal
        if (isDiscarded())
        	throw new PoolingException(PoolingException.UNKNOWN_REASON);
        
        // Routine
    	return (Pool) new PoolingDistributedExclusiveRoutine()
		{
			// The whole registration runs as one transaction under the registration lock. Any
			// exception below, including a redirect or PoolClosedException, rolls back the
			// registration row inserted here.
			@Override
			protected java.lang.Object runExclusive(java.sql.Connection connection) throws java.sql.SQLException, PoolingException
			{
				// The hosted map is checked again while holding the lock. Another thread may have
				// registered the same pool after the caller's getLocalPool found nothing.
				java.lang.String 						id = PoolConfigurationBean.getID(regConfig.getPlugInName(), regConfig.getPoolName());
				Pool 									pool;
				
				synchronized (hostedPoolsMap)
				{
					pool = hostedPoolsMap.get(id);
				}
				
				if (pool != null)
					return pool;
				
				// The pool is not hosted. Register and create
				PoolRegistrationBeanFactory		registrationFactory = new PoolRegistrationBeanFactory(logger);
				PoolConfigurationBeanFactory 	configFactory = new PoolConfigurationBeanFactory(logger);
				PoolConnectionProviderConfigurationBeanFactory connProvConfigFactory = new PoolConnectionProviderConfigurationBeanFactory(logger);
				PoolStateBeanFactory 			stateFactory = new PoolStateBeanFactory(logger);
				PoolConfigurationBean			configBean = configFactory.createBean(regConfig);
				PoolRegistrationBean				registrationBean;
				PoolStateBean					keepAliveStateBean;
				java.util.List<PoolConfigurationBean> peristedConfigBean;

				registrationBean = registrationFactory.createBean();
				registrationBean.setPlugInName(configBean.getPlugInName());
				registrationBean.setPoolName(configBean.getPoolName());
				registrationBean.setResMgrNodeName(localClusterNodeName);
				
				// This STOPPED/STOPPED state row is the disable marker: disablePool inserts the
				// same row and enablePool deletes it. Only its key is used, in the check below.
				keepAliveStateBean = stateFactory.createBean();
				keepAliveStateBean.setPlugInName(configBean.getPlugInName());
				keepAliveStateBean.setPoolName(configBean.getPoolName());
				keepAliveStateBean.setState(PoolState.STOPPED.name());
				keepAliveStateBean.setReason(PoolState.STOPPED.name());
				Bean.KeyValue key = keepAliveStateBean.getDefaultKeyValue();
				
				// A persisted configuration takes precedence over the incoming one. Only the
				// connection-provider timeouts are taken from the incoming descriptor.
				peristedConfigBean = configFactory.findBeanByDefaultKey(connection, configBean.getPlugInName(), configBean.getPoolName());
				if (!peristedConfigBean.isEmpty())
				{
					// Use the persisted configuration.
					PoolConfigurationBean persistedBean = peristedConfigBean.get(0);
					java.util.List<PoolConnectionProviderConfigurationBean> persistedConnProvList = connProvConfigFactory.findBeanByParentDefaultKey(connection, persistedBean);
					connProvConfigFactory.unwrap(persistedBean.getConnectionProviderConfigurations(), persistedConnProvList);
					
					java.util.Map<Bean.KeyValue, PoolConnectionProviderConfigurationBean> connProvConfigBeans = new java.util.HashMap<Bean.KeyValue, PoolConnectionProviderConfigurationBean>();
					connProvConfigFactory.toMapByDefaultKeyValue(connProvConfigBeans, persistedConnProvList);
					
					java.util.Map<Bean.KeyValue, PoolConnectionProviderConfigurationBean> webUIConnProvConfigBeans = connProvConfigFactory.createBeans(configBean.getConnectionProviderConfigurations());
					
					// The timeouts are taken from the incoming bean.
					for (java.util.Map.Entry<Bean.KeyValue, PoolConnectionProviderConfigurationBean> entry : webUIConnProvConfigBeans.entrySet())
					{
						// Timeouts are copied only for connection providers whose key exists in
						// both configurations. Providers only in the incoming descriptor are
						// ignored, and providers only in the database keep their stored values.
						// Nothing is written back to the database here.
						if (connProvConfigBeans.get(entry.getValue().getDefaultKeyValue()) != null)
						{
							(connProvConfigBeans.get(entry.getValue().getDefaultKeyValue())).setInitTOut(entry.getValue().getInitTOut());
							(connProvConfigBeans.get(entry.getValue().getDefaultKeyValue())).setCreationTOut(entry.getValue().getCreationTOut());
							(connProvConfigBeans.get(entry.getValue().getDefaultKeyValue())).setVerificationTOut(entry.getValue().getVerificationTOut());
							(connProvConfigBeans.get(entry.getValue().getDefaultKeyValue())).setCleanDestructionTOut(entry.getValue().getCleanDestructionTOut());
							(connProvConfigBeans.get(entry.getValue().getDefaultKeyValue())).setForcedDestructionTOut(entry.getValue().getForcedDestructionTOut());
							(connProvConfigBeans.get(entry.getValue().getDefaultKeyValue())).setCleanupDelay(entry.getValue().getCleanupDelay());						
						}
					}
					configBean = persistedBean;
				}
				else if (persist)
				{
					// Persist the configuration when new
					configFactory.insertBeans(connection, java.util.Arrays.asList(configBean));
					// Only the configuration and its connection providers are inserted, not
					// states. When persist is false and nothing is stored, the incoming
					// configuration is used in memory only.
					connProvConfigFactory.insertBeans(connection, connProvConfigFactory.createBeans(configBean.getConnectionProviderConfigurations()).values());
				}
				
				setPoolConfigurationDefaults(configBean.getWrapped());
				stateFactory.unwrap(configBean.getStates(), stateFactory.findBeanByParentDefaultKey(connection, configBean));

				// A disabled pool is refused here, before any registration row is inserted. Pools
				// that are already hosted were returned earlier and are not affected.
				if (stateFactory.createBeans(configBean.getStates()).containsKey(key))
					throw new PoolClosedException("The Pool has been administratively disabled.");
				
				// A limited pool may be hosted by only one node. If other nodes hold registrations
				// and this node holds none, the call redirects to the node of the first
				// registration found. Unlimited pools skip this check, so every node may register
				// and host them.
				if (!configBean.isUnlimited())
				{
					java.util.List<PoolRegistrationBean>	existingRegistrationsList = registrationFactory.findByPool(connection, configBean.getPlugInName(), configBean.getPoolName());
					
					if (!existingRegistrationsList.isEmpty())
					{
						if (!registrationFactory.toMapByDefaultKeyValue(new java.util.HashMap<Bean.KeyValue, PoolRegistrationBean>(), existingRegistrationsList).containsKey(registrationBean.getDefaultKeyValue()))
							redirect(id, existingRegistrationsList.get(0).getResMgrNodeName());
					}
				}
				
				try
				{
					registrationFactory.insertBeans(connection, java.util.Arrays.asList(registrationBean));
				}
				catch (java.sql.SQLException e)
				{
					// A duplicate registration for this node is accepted, because the row already
					// records this node as a host.
					if (!com.hp.ov.activator.util.DBUtils.isUniqueConstraintViolation(e))
						throw e;
				}

	    		try
	    		{
		    		// Any failure to build the pool, including class-loading problems in the
		    		// plug-in data, becomes a PoolingException and rolls back the registration.
		    		PARPluginPoolingData	pluginData = providerPARPluginPoolingData.getPluginPoolingData(configBean.getPlugInName(), configBean.getPoolName());
		    		pool = new PoolImpl(logger, configBean.getWrapped(), pluginData.PARClassLoader, pluginData.defaultConnectionFactory, pluginData.globalPARContext);
	    		}
	    		catch (java.lang.Exception e)
	    		{
	    			throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
	    		}
				
				// Instantiate the status
				try
				{
		    		// The new pool is resumed before the stored states are applied. A freshly
		    		// built pool reporting closed is treated as impossible.
		    		pool.resume();
		    	}
		    	catch (PoolClosedException e)
				{
					throw new java.lang.InternalError(e.getMessage());
				}
		    	
				for (PoolStateDescriptor stateDescriptor : configBean.getStates())
				{
					// Only SUSPENDED states may be stored for a pool being instantiated; any other
					// state is an InternalError. Suspensions with the two system reasons are not
					// reapplied, so only operator-given reasons survive a re-registration.
					switch (PoolState.valueOf(PoolState.class, stateDescriptor.getState()))
					{
						case KILLING:
						case STOPPING:
						case RUNNING:
						case STOPPED:
							throw new java.lang.InternalError("Invalid instantiation state " + stateDescriptor.getState());
						case SUSPENDED:
							if (!KEEPALIVE_SYSTEM_SUSPEND.equals(stateDescriptor.getReason()) &&
									!OPERATOR_SYSTEM_SUSPEND.equals(stateDescriptor.getReason()))		// Don't reput system suspends.
								pool.suspend(stateDescriptor.getReason());
							break;
						default:
							throw new java.lang.InternalError("Unknown state " + stateDescriptor.getState());
					}
				}
		    	
		    	// The pool is published last, so other threads only find it after its resume and
		    	// suspensions are applied.
		    	synchronized (hostedPoolsMap)
		    	{
		    		hostedPoolsMap.put(id, pool);
		    	}
		    	
		    	// Return
		    	return pool;
			}
		}.run();
    }
    
	
	/**
     * Remove a pool from the local resource manager by deleting it from memory.
     * 
     * @param 	id		The pool ID to remove.
     * @throws	PoolRunningException				If the Pool is not in Stopped state.
     * @throws	PoolNotFoundException				If there isn't a Pool with that pool ID in this node.
     * @throws	PoolingException					For any other error in the query, including unknown reasons.
     */
    private void memoryUnregister(java.lang.String id) throws PoolNotFoundException, PoolRunningException, PoolingException
    {
    	Pool pool;
    	
    	logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("579", "Uninstantiating Pool {0}"), id));

    	synchronized (hostedPoolsMap)
    	{
    		pool = hostedPoolsMap.get(id);
    		
    		if (pool == null)
    			throw new PoolNotFoundException ("PoolManager:removeLocalPool: The Pool does not exist in this node.");
    		
    		// Only a STOPPED pool may be removed. The removal and finalize happen under the map
    		// lock, so a lookup never obtains a finalized pool.
    		if (!PoolState.STOPPED.equals(pool.getPoolStatus().getPoolState()))
    			throw new PoolRunningException ("PoolManager:removeLocalPool: The Pool is not stopped.");

    		hostedPoolsMap.remove(id);
    		pool.finalize();
    	}
    	
    	logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("580", "Uninstantiated Pool {0}"), id));
    }
    
    
	/**
     * Unregisters a pool from the global pool registration repository by deleting it from the repository, and
     * removes it from memory.
     * 
     * @param 	plugInName	The plugInName of the pool to unregister.
     * @param	poolName	The Pool name to unregister.
     * @throws	PoolRunningException				If the Pool is not in Stopped state.
     * @throws	PoolNotFoundException				If there isn't a Pool with that pool ID.
     * @throws	PoolingException					For any other error in the query, including unknown reasons.
     */
    public void unregisterPool(java.lang.String plugInName, java.lang.String poolName) throws com.hp.ov.activator.resmgr.exception.RMConnectivityException, PoolRunningException, PoolNotFoundException, PoolingException
    {
    	logger.info(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("581", "Unregistering Pool {0}.{1}"), plugInName, poolName));

        // The database row is deleted before the pool is removed from memory. If memoryUnregister
        // throws, the routine rolls back the delete, so the row and the hosted map stay
        // consistent. Only this node's registration is deleted.
        new PoolingDistributedExclusiveRoutine()
        {
			@Override
			protected java.lang.Object runExclusive(java.sql.Connection connection) throws java.sql.SQLException, PoolingException
			{
				// The ResMgrNode is the current; the ID of the Pool is the other.
				PoolRegistrationBeanFactory registrationFactory = new PoolRegistrationBeanFactory(logger);
				PoolRegistrationBean registrationBean = registrationFactory.createBean();
				registrationBean.setPlugInName(plugInName);
				registrationBean.setPoolName(poolName);
				registrationBean.setResMgrNodeName(localClusterNodeName);
				java.lang.String id = PoolConfigurationBean.getID(plugInName, poolName);
				
				// Unregister
				registrationFactory.deleteBeanByDefaultKey(connection, registrationBean);
				
				// Remove from memory
				memoryUnregister(id);
				
            	// Return
            	return null;
			}
		}.run();
    	
    	logger.info(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("582", "Unregisted Pool {0}.{1}"), plugInName, poolName));
    }
    
    
	/**
     * Obtains a pool from the local resource manager.
     * 
     * @param 	id		The pool ID to obtain.
     * @return	The <code>Pool</code> with that ID. <code>null</code> if no such Pool exists in this resource manager.
     * @throws	RemoteObjectException				If the Pool is in another node in the ActivationServiceCluster.
     */
    private Pool getLocalPool(java.lang.String id) throws RemoteObjectException
    {
    	Pool pool;
    	
       	synchronized (hostedPoolsMap)
    	{
    		pool = hostedPoolsMap.get(id);
    	}
    	
    	// getLocalPool returns null only when the pool is neither hosted here nor cached as being
    	// on another node; a cached location throws a redirect instead.
    	if (pool != null)
    		return pool;
    	
    	// A different resource manager might host the Pool.
    	tryRedirect(id);
    	
    	return pool;
    }
    
    
    /**
     * Obtains a Pool from a plug-in name and a Pool name.
     *
     * @param plugInName		Name of the plug-in to which the Pool is associated.
     * @param poolName			The name of the Pool.
     *
     * @return The Pool obtained.
     *
     * @throws PoolingException         		DB error.
	 * @throws RMConnectivityException			DB connectivity problem.
     * @throws RemoteObjectException 			The Pool is in another cluster node.
     * @throws PoolClosedException				The pool has been administratively disabled.
     * @throws PoolInvalidConfigurationException	The configuration of the Pool has changed.
     */
    private Pool getPoolForBorrow(java.lang.String plugInName, java.lang.String poolName) throws com.hp.ov.activator.resmgr.exception.RMConnectivityException, RemoteObjectException, PoolInvalidConfigurationException, PoolingException
    {
        Pool pool;
        
        // Try a local pool
        pool = getLocalPool(PoolConfigurationBean.getID(plugInName, poolName));
        
        // Even a hosted pool goes through the configuration overload, so the load balancer can
        // still substitute another pool.
        if (pool != null)
        	return getPoolForBorrow(pool.getConfiguration(), false);
        
        // The pool is not instantiated. It might exist in the DB.
	   	java.util.Vector<java.sql.SQLException> failures = new java.util.Vector<java.sql.SQLException>();
		
		// Read from the data base
		java.util.List<PoolConfigurationBean> configs;
		PoolConfigurationBeanFactory factory = new PoolConfigurationBeanFactory(logger);
    	// This is a plain read taken without the registration lock.
    	java.sql.Connection connection = providerDB.borrow();
	   	
    	try
	   	{	
    		configs = factory.findBeanByDefaultKey(connection, plugInName, poolName);

    	}
	   	catch (java.sql.SQLException e)
	   	{
	    	com.hp.ov.activator.resmgr.kernel.pooling.util.HPSAHelper.checkDBConnectivityException(e, failures);
	    	throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
	   	}
    	finally
    	{
    		providerDB.release(connection);
    	}

        if (configs.isEmpty())
	       	throw new PoolingException(PoolingException.UNKNOWN_REASON, "The specified pool does not exist.");
        
        
        // Obtain an instantiated Pool, if any
        return getPoolForBorrow(configs.get(0).getWrapped(), false);        
    }
    
    
    /**
     * Obtains a Pool from a configuration. A new Pool is registered and created if needed.
     *
     * @param	regConfig		The configuration of the Pool.
     * @param persist			If the configuration must be persisted when new.
     *
     * @return	Pool if there was a Pool for the plug name --> pool name pair.
     *
     * @throws PoolClosedException		The Pool has been administratively disabled.
     * @throws PoolInvalidConfigurationException	The configuration of the Pool has changed.
     * @throws RemoteObjectException	The Pool is in another cluster node.
     * @throws PoolingException			The Pool has been Killed
     * @throws RMConnectivityException	DB connectivity problem.
     * @throws InternalError			Reserved for unhandled exceptions.
     */
    private Pool getPoolForBorrow(PoolConfigurationDescriptor regConfig, boolean persist) throws RMConnectivityException, RemoteObjectException, PoolInvalidConfigurationException, PoolingException
    {
    	// Balance
    	java.lang.String	balancedPlugInName = regConfig.getPlugInName();
    	// The balancer may choose another pool of the same plug-in; a null result keeps the
    	// requested pool name.
    	java.lang.String	balancedPoolName = poolLoadBalancer.substitute(regConfig);
    	
    	if (balancedPoolName == null)
    		balancedPoolName = regConfig.getPoolName();
    	
    	// Try a local pool
    	Pool pool = getLocalPool(PoolConfigurationBean.getID(balancedPlugInName, balancedPoolName));
    	
        if (pool != null)
        	return pool;
        
        // Register and create a Pool.
        return registerPool(regConfig, persist);
    }
    
    
	// -----------------------------------------------------------------------------------------------------------
	// Methods to interact with a Pool
	// -----------------------------------------------------------------------------------------------------------
	/**
	 * A borrowed Connection that remembers the plug-in and the Pool it was borrowed from.
	 */
    private static class ConnectionWrapper extends WrapperImpl<com.hp.ov.activator.resmgr.pooling.Connection> implements com.hp.ov.activator.resmgr.pooling.Connection
    {
    	private java.lang.String plugInName;
    	private java.lang.String poolName;
    	
    	public ConnectionWrapper(java.lang.String plugInName, java.lang.String poolName, com.hp.ov.activator.resmgr.pooling.Connection wrapped)
    	{
    		super(wrapped);
    		
    		this.plugInName = plugInName;
    		this.poolName = poolName;
    	}

		@Override
		public void destroyCleanly() throws PoolingException, InterruptedException
		{
			getWrapped().destroyCleanly();
		}

		@Override
		public void destroyForcefully()
		{
			getWrapped().destroyForcefully();
		}
		
		@Override
		public void verify() throws PoolingException, InterruptedException
		{
			getWrapped().verify();
		}
		
		@Override
		public <NT> NT unwrap(Class<NT> wrappedClass) throws PoolingException
		{
			// Any unwrap failure is reported as a PoolingException.
			try
			{
				return super.unwrap(wrappedClass);
			}
			catch (java.lang.Exception e)
			{
				throw new PoolingException(PoolingException.UNKNOWN_REASON, "ConnectionWrapper.unwrap: wrappedClass", e);
			}
		}
    }
	
	/**
	 * Sentinel with no wrapped connection. invokeTranslating never releases it. Because it is not
	 * null, getPoolConnection still refuses a borrow while it is stored for the thread.
	 */
	private static final ConnectionWrapper THREAD_DATA_CONNECTION_PLACE_HOLDER = new ConnectionWrapper(null, null, null);
	
    /**
     * Invokes a method and rethrows a RemoteObjectException thrown by it unwrapped.
     * The Connection borrowed by the thread, if any, is released afterwards.
     *
     * @return The execution descriptor of the task executing the method.
     *
     * @param method	The method that throws the exception.
     * @param plugIn	The plug-in instance on which to invoke the method.
     * @param args		The arguments to pass to the method.
     *
     * @throws IllegalArgumentException		Programming error.
     * @throws IllegalAccessException		Programming error.
     * @throws java.lang.reflect.InvocationTargetException	The method threw an exception.
     * @throws RemoteObjectException		The object is in another cluster node, or being manipulated remotely.
     */
    private ExecutionDescriptor invokeTranslating(java.lang.reflect.Method 	method,
    						        			 PARPlugin 							plugIn,
    						        			 java.lang.Object[] 				args) throws IllegalArgumentException,
    															    	    			  java.lang.IllegalAccessException,
    															    	    			  java.lang.reflect.InvocationTargetException,
    															    	                      RemoteObjectException
    {
    	ExecutionDescriptor ed;
    	
    	try
    	{
    		ed = (ExecutionDescriptor) method.invoke(plugIn, args);
    	}
    	catch (java.lang.reflect.InvocationTargetException e)
    	{
    		// The RemoteObjectException is unwrapped so that invokeHandlingRemoteObject can catch
    		// it and redirect.
    		if (e.getCause() instanceof RemoteObjectException)
    			throw (RemoteObjectException) e.getCause();
    		
    		throw e;
    	}
    	finally
    	{
        	// Unborrow
    		com.hp.ov.activator.resmgr.pooling.Connection connection = (com.hp.ov.activator.resmgr.pooling.Connection) com.hp.ov.activator.resmgr.kernel.pooling.util.Helper.Threads.ThreadData.get(THREAD_DATA_CONNECTION);
    		
    		// Releases the connection the plug-in borrowed on this thread, whether the method
    		// returned or threw. The placeholder and an empty slot are skipped, and thread data is
    		// cleaned up only after a real release.
    		if (connection != null && connection != THREAD_DATA_CONNECTION_PLACE_HOLDER)
    		{
    			releasePoolConnection(connection);
    			com.hp.ov.activator.resmgr.kernel.pooling.util.Helper.Threads.ThreadData.cleanUp();
    		}
    	}
    	
    	return ed;
    }

    
    /**
     * Invokes a method and handles any RemoteObjetException thrown until resolution.
     *
     * @return The execution descriptor of the task executing the method.
     *
     * @param method	The method that throws the exception.
     * @param plugIn	The plug-in instance on which to invoke the method.
     * @param args		The arguments to pass to the method.
     *
     * @throws IllegalArgumentException		Programming error.
     * @throws IllegalAccessException		Programming error.
     * @throws java.lang.reflect.InvocationTargetException	The method threw an exception.
     * @throws RemoteObjectException		The object is in another cluster node, or being manipulated remotely.
     * @throws InterruptedException			The thread waiting for a retry has been interrupted.
     */
    public ExecutionDescriptor invokeHandlingRemoteObject(ResMgr resMgr, DataUploader dataUploader, java.lang.reflect.Method method, java.lang.Object[] args, PARPlugin plugIn, XID xid) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InterruptedException, RemoteObjectException, PoolingException
    {
    	while (true)
    	{
    		try
    		{
    			return invokeTranslating(method, plugIn, args);
    		}
    		catch (RemoteObjectException e)
    		{
    			// When the residence is this node, nothing is done, and the loop invokes the
    			// method again at once without sleeping.
    			if (!localClusterNodeName.equals(e.getResidence()))	// A remote Pool
    			{
    				// A task that has already been redirected is not redirected again, so
    				// delegation stops after one hop.
    				if (xid.isRedirected())
    					throw e;

    				try
    				{
    					// The method name must start with "task_", which is stripped for the
    					// remote call. For example, "task_Foo" is delegated as "Foo".
    					ActivationResult		activationResult = resMgr.getRemoteSession(e.getResidence()).delegateAtomicTask
    						(
    							resMgr.getActionFromCompleteAtomicTaskParams(args),
    							method.getName().substring("task_".length()),
    							resMgr.getAtomicTaskParams(args),
    							xid.getIgnoreLockArg(),
    							xid.getJobId(),
    							xid.getWorkflowName(),
    							xid.getPriority(),
    							xid.getServiceId(),
    							xid.getWorkflowOrderId(),
    							xid.getWorkflowType(),
    							xid.getWorkflowState()
    						);
    					UploadedData uploadedData = activationResult.getUploadedData();
    					
    					// Data uploaded by the remote task is forwarded to the local uploader,
    					// entry by entry.
    					if (uploadedData != null && dataUploader != null)
    						for (java.lang.Object s : uploadedData.keySet())
    							dataUploader.uploadData((java.io.Serializable) s, (java.io.Serializable) uploadedData.get(s));
    					
    					// A DISCARDED minor code does not return. The location is uncached and the
    					// redirection is retried after the sleep.
    					if (activationResult.getImmutableExecutionDescriptor().getMinorCode() != ExecutionDescriptor.DISCARDED			// A discarded task makes the redirection be retried.
    							)
    					{
        					return (activationResult == null) ? null : new ExecutionDescriptor
        							(
        								activationResult.getImmutableExecutionDescriptor().getMajorCode(),
        								activationResult.getImmutableExecutionDescriptor().getMinorCode(),
        								activationResult.getImmutableExecutionDescriptor().getStdout(),
        								activationResult.getImmutableExecutionDescriptor().getStderr(),
        								activationResult.getImmutableExecutionDescriptor().getDescription()
        							);
    					}
    				}
    				catch (RMDiscardedException rmde)
    				{
    				}
    				catch (RemoteObjectException roe)
    				{
    					// Redirection retry...
    				}
    				catch (RemoteException re)
    				{
    					java.lang.Throwable rootCause = re.getCause();
    					
    					if (rootCause == null)
    						rootCause = re;
    					    					
    					// These failures mean the remote node or its pool may be gone, so the
    					// redirection is retried. Any other remote failure ends the loop with a
    					// PoolingException.
    					if (rootCause instanceof java.rmi.AccessException ||
    							rootCause instanceof java.rmi.activation.ActivateFailedException ||
    							rootCause instanceof java.rmi.ConnectException ||
    							rootCause instanceof java.rmi.ConnectIOException ||
    							rootCause instanceof java.rmi.server.ExportException ||
    							rootCause instanceof java.rmi.MarshalException ||
    							rootCause instanceof java.rmi.NoSuchObjectException ||
    							rootCause instanceof java.rmi.ServerError ||
    							rootCause instanceof java.rmi.ServerException || 
    							rootCause instanceof java.rmi.StubNotFoundException ||
    							rootCause instanceof java.rmi.UnexpectedException ||
    							rootCause instanceof java.rmi.UnknownHostException ||
    							rootCause instanceof java.rmi.UnmarshalException ||
    							rootCause instanceof RemoteObjectException ||
    							rootCause instanceof PoolClosedException)	// The node where the Pool was hosted has gone down
    					{
    						// Redirection retry...
    					}
    					else
    					  	throw new PoolingException(PoolingException.UNKNOWN_REASON, re);
    				}
    				
    				// The location is dropped only if the cache still maps the pool to that node.
    				// The next attempt then has to find the pool again.
    				uncacheExternalPoolLocation(e.getRemoteObjectID(), e.getResidence());
    				
    				// Retry
    				Thread.sleep(config.getRedirectionRetrySleep());
    			}
    		}
    	}
    }
    
    
    /**
     * Borrows a connection out of the Pool for a configuration.
     *
     * @throws RemoteObjectException	When an external node has been found, redirects to that node.
     * @throws PoolClosedException		The requested Pool has been administratively disabled.
     * @throws PoolExhaustedException	Timeout waiting for an available Connection.
     * @throws PoolInvalidConfigurationException	The configuration of the Pool has changed.
     * @throws PoolClosedException		The pool has been administratively disabled.
     * @throws RMConnectivityException	DB connectivity problem.
     * @throws PoolingException			The Pool is killed by any reason.
     * @throws InterruptedException		The thread has been interrupted while waiting.
     */
    public com.hp.ov.activator.resmgr.pooling.Connection getPoolConnection(PoolConfigurationDescriptor regConfig, boolean persist) throws com.hp.ov.activator.resmgr.exception.RMConnectivityException, RemoteObjectException, PoolInvalidConfigurationException, PoolExhaustedException, PoolClosedException, PoolingException, InterruptedException
    {
    	// A thread may hold only one borrowed connection; the placeholder also counts as held.
    	if (com.hp.ov.activator.resmgr.kernel.pooling.util.Helper.Threads.ThreadData.get(THREAD_DATA_CONNECTION) != null)
    		throw new IllegalStateException("A plug-in can only borrow once a Connection.");

    	Pool pool = getPoolForBorrow(regConfig, persist);
    	// The wrapper records the names of the pool that actually lent the connection, which may
    	// differ after load balancing. releasePoolConnection uses them to return it there.
    	ConnectionWrapper connection = new ConnectionWrapper(pool.getConfiguration().getPlugInName(), pool.getConfiguration().getPoolName(), pool.borrow());
    	// The connection is stored only after a successful borrow, so a failed borrow leaves the
    	// slot empty.
    	com.hp.ov.activator.resmgr.kernel.pooling.util.Helper.Threads.ThreadData.put(THREAD_DATA_CONNECTION, connection);

    	return connection;
    }
    
    
    /**
     * Borrows a connection out of the Pool for a plug-in and a Pool.
     *
     * @throws RemoteObjectException	When an external node has been found, redirects to that node.
     * @throws PoolClosedException		The requested Pool has been administratively disabled.
     * @throws PoolExhaustedException	Timeout waiting for an available Connection.
     * @throws PoolInvalidConfigurationException	The configuration of the Pool has changed.
     * @throws PoolClosedException		The pool has been administratively disabled.
     * @throws RMConnectivityException	DB connectivity problem.
     * @throws PoolingException			The Pool is killed by any reason.
     * @throws InterruptedException		The thread has been interrupted while waiting.
     */
    public com.hp.ov.activator.resmgr.pooling.Connection getPoolConnection(java.lang.String plugInName, java.lang.String poolName) throws com.hp.ov.activator.resmgr.exception.RMConnectivityException, RemoteObjectException, PoolInvalidConfigurationException, PoolExhaustedException, PoolClosedException, PoolingException, InterruptedException
    {
    	if (com.hp.ov.activator.resmgr.kernel.pooling.util.Helper.Threads.ThreadData.get(THREAD_DATA_CONNECTION) != null)
    		throw new IllegalStateException("A plug-in can only borrow once a Connection.");

    	Pool pool = getPoolForBorrow(plugInName, poolName);
    	ConnectionWrapper connection = new ConnectionWrapper(pool.getConfiguration().getPlugInName(), pool.getConfiguration().getPoolName(), pool.borrow());
    	com.hp.ov.activator.resmgr.kernel.pooling.util.Helper.Threads.ThreadData.put(THREAD_DATA_CONNECTION, connection);

    	return connection;
    }


    /**
     * Disposes a connection to its original Pool. Nothing happens if the original Pool is not instantiated.
     *
     * @param	connection	The connection to release.
     */
    public void releasePoolConnection(com.hp.ov.activator.resmgr.pooling.Connection connection)
    {
    	if (connection == null)
    		throw new java.lang.NullPointerException(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("524", "Cannot release a null Connection"));
    		
    	// The thread slot is cleared first, even if the following steps fail.
    	com.hp.ov.activator.resmgr.kernel.pooling.util.Helper.Threads.ThreadData.remove(THREAD_DATA_CONNECTION);
    	// Only wrappers handed out by getPoolConnection are accepted; any other Connection causes
    	// a ClassCastException.
    	ConnectionWrapper wrapperConnection = (ConnectionWrapper) connection;
    	
    	Pool pool;
		
		try
		{
			pool = getLocalPool(PoolConfigurationBean.getID(wrapperConnection.plugInName, wrapperConnection.poolName));
		}
		catch (RemoteObjectException e)
		{
			// Connections are only borrowed from hosted pools, so a redirect here is treated as
			// impossible.
			throw new java.lang.InternalError("Pool should be local: " + e);
		}

    	// If the pool is no longer hosted, the connection is not returned to any pool.
    	if (pool != null)
    	{
    		pool.release(wrapperConnection.getWrapped());
    	}
    }
    
    
	// -----------------------------------------------------------------------------------------------------------
	// Pool operator thread
	// -----------------------------------------------------------------------------------------------------------
	private class PoolOperatorThread extends java.lang.Thread
	{
		// Attributes
		private int 	iterationsRemaining = 0;
		private int 	iterationsMax = 0;
		private long	iterateTTL = 0;
		private long	iterateStartTime = 0;
		private long 	iterationSleep = 0;
		
		/**
		 * Creates a new Pool Operator Thread.
		 * 
		 * @param	iterationsMax	Number of iterations the thread will run before exiting. Negative means no limit. 0 means no iteration will happen.
		 * @param	iterateTTL		Milliseconds the thread may keep iterating. Negative means no limit.
		 * @param	iterationSleep	Number of milliseconds to sleep between consecutive iterations.
		 */
		public PoolOperatorThread(java.lang.String name, int iterationsMax, long iterateTTL, long iterationSleep)
		{
			super(name);
			
			this.iterationsMax = iterationsMax;
			// With no limit, remaining starts at 0 and is never used, because hasToIterate checks
			// iterationsMax < 0 first.
			this.iterationsRemaining = (iterationsMax < 0) ? 0 : iterationsMax;
			this.iterateTTL = iterateTTL;
			this.iterationSleep = iterationSleep;
		
		}
		
		// Overrides to define custom behaviours for the thread
		
		/**
		 * Performs the operation on the pool.
		 * 
		 * @param pool		The Pool to operate.
		 * @param id		The Pool ID.
		 * @param ps		The status of the pool.
		 * @param cfg		The configuration of the pool.
		 * 
		 * @return	true if the pool must be reprocessed once it has stopped.
		 * 
		 * @throws Exception			Any exception during the operation.
		 */
		protected boolean operate (Pool pool, java.lang.String id, com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps, com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg) throws Exception
		{
			return false;
		}
		
		/**
		 * Tells whether a stopping or stopped Pool still needs reprocessing.
		 * 
		 * @param pool		The Pool to operate.
		 * @param id		The Pool ID.
		 * @param ps		The status of the pool.
		 * @param cfg		The configuration of the pool.
		 * 
		 * @return	True if reprocess is needed.
		 */
		protected boolean isPendingReprocessOnPoolStop (Pool pool, java.lang.String id, com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps, com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg)
		{
			return false;
		}
		
		/**
		 * Post process for a Pool once it has stopped.
		 * 
		 * @param pool		The Pool to operate.
		 * @param id		The Pool ID.
		 * @param ps		The status of the pool.
		 * @param cfg		The configuration of the pool.
		 * 
		 * @throws Exception	Any exception during the operation.
		 */
		protected void reprocessOnPoolStop (Pool pool, java.lang.String id, com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps, com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg) throws Exception
		{
		}
		
		/**
		 * Reports if the thread must continue iterating, i.e. the iteration TTL hasn't expired and there are remaining iterations (if the TTL or iterationsMax are set).
		 */
		protected boolean hasToIterate()
		{
			// The thread continues while iterations remain (or there is no limit) and the TTL has
			// not passed. For example, with a TTL of 60000 and a start at time T, iteration stops
			// once the current time exceeds T + 60000.
			return 	((iterationsMax < 0 || 0 != iterationsRemaining) &&
					(iterateTTL < 0 || iterateTTL >= (java.lang.System.currentTimeMillis() - iterateStartTime)));
		}
		
		/**
		 * Post-iteration cleanup.
		 */
		protected void iterate()
		{
			// The counter only counts down when a limit is set.
			if (iterationsMax > 0)
				iterationsRemaining--;
		}
		
		@Override
		public void run()
		{
			logger.info("Run started.");
			// The TTL is measured from the start of run, not from construction.
			iterateStartTime = java.lang.System.currentTimeMillis();
			// The set of pools waiting to be reprocessed persists across iterations.
			java.util.Set<java.lang.String> pendingReprocessOnPoolStopSet = new java.util.HashSet<java.lang.String>();
			
			while (!interrupted() && hasToIterate())
			{
				logger.debug2(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("583", "Run {0} of {1}. TTL {2} of {3}"), iterationsMax - iterationsRemaining + 1, iterationsMax, java.lang.System.currentTimeMillis() - iterateStartTime, iterateTTL));
	
				java.util.Map<java.lang.String, Pool> poolsMap;
				java.util.Iterator<java.util.Map.Entry<java.lang.String, Pool>> iterator;
				java.util.Map.Entry<java.lang.String, Pool> entry;
				java.lang.String poolID;
				Pool pool;
				com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps;
				com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg;
				
				synchronized (hostedPoolsMap)
				{
					// The iteration runs over a snapshot, so pools can be added or removed by
					// other threads without disturbing it.
					poolsMap = new java.util.HashMap<java.lang.String, Pool>(hostedPoolsMap);
				}

				// Main Pass
				iterator = poolsMap.entrySet().iterator();
					
				while (!isInterrupted() && iterator.hasNext())
				{
					entry = iterator.next();
					poolID = entry.getKey();
					pool = entry.getValue();
					ps = pool.getPoolStatus();
					cfg = pool.getConfiguration();
					boolean postProcess = false;
					logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("584", "Operate Pass. Inspecting pool {0}. Already waiting for reprocess: {1}"), poolID, pendingReprocessOnPoolStopSet.contains(poolID)));

					// A pool already waiting for reprocessing is not operated on again.
					if (!pendingReprocessOnPoolStopSet.contains(poolID))
					{
						try
						{
							logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("585", "Operate Pass. Operating on pool {0}."), poolID));
							postProcess = operate(pool, poolID, ps, cfg);
							logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("586", "Operate Pass. Operating on pool {0} ended. Reprocess required: {1}"), poolID, postProcess));
						}
						catch (java.lang.Exception e)
						{
							// A failing pool is logged, and the pass continues with the next pool.
							logger.error("PoolOperatorThread.operate: " + e.getMessage());
						}
					}
						
					if (postProcess)
					{
						pendingReprocessOnPoolStopSet.add(poolID);
					}
				}
					
				// Reprocess when needed pass
				java.util.Iterator<java.lang.String> reprocessIterator = pendingReprocessOnPoolStopSet.iterator();
				while (!isInterrupted() && reprocessIterator.hasNext())
				{
					poolID = reprocessIterator.next();
					pool = poolsMap.get(poolID);
					ps = (pool == null) ? null : pool.getPoolStatus();
					cfg = (pool == null) ? null : pool.getConfiguration();
					PoolState poolState = (ps == null) ? null : ps.getPoolState();
					
					logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("587", "Reprocess Pass. Inspecting pool {0}. Pool: {1}; Pool State: {2}"), poolID, pool, poolState));

					// Pools still STOPPING or KILLING keep waiting in the set. A pool missing from
					// this iteration's snapshot is dropped from the set.
					if (pool != null &&
							(PoolState.STOPPED.equals(poolState) ||
							PoolState.STOPPING.equals(poolState) ||
							PoolState.KILLING.equals(poolState)) &&
							isPendingReprocessOnPoolStop(pool, poolID, ps, cfg))
					{
						// The pool might have stopped already, let's check if the operation can be executed.
						if (PoolState.STOPPED.equals(ps.getPoolState()))
						{
							try
							{
								logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("590", "Reprocess Pass. Reprocessing pool {0}."), poolID));
								reprocessOnPoolStop(pool, poolID, ps, cfg);
								logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("591", "Reprocess Pass. Reprocess of pool {0} ended."), poolID));
							}
							catch (java.lang.Throwable t)
							{
								logger.error("PoolOperatorThread.run: " + t.getClass().getName() + ": " + t.getMessage() + ": " + java.util.Arrays.toString(t.getStackTrace()));
							}
							finally
							{
								// The pool leaves the set even if reprocessing failed, so a
								// failing pool is not retried forever.
								reprocessIterator.remove();	// Remove at least to avoid looping forever.
							}
						}
						else
						{
							logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("589", "Reprocess Pass. Reprocessing pool {0}. Skipped."), poolID));
						}
					}
					else	// The Pool doesn't exist anymore or needs no reprocess.
					{
						logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("588", "Reprocess Pass. Reprocessing pool {0}. Cancelled."), poolID));
						// The pool is gone, is not stopping, or no longer needs reprocessing.
						reprocessIterator.remove();
					}
				}
					
				iterate();
				// The thread sleeps only if another iteration will follow; an iterationSleep of 0
				// never sleeps.
				if (hasToIterate() && iterationSleep != 0)
				{
					// The interrupt flag is restored so that the loop condition ends the run.
					try {sleep(iterationSleep);} catch (java.lang.InterruptedException e) {java.lang.Thread.currentThread().interrupt();}
				}
			}
			logger.info("Run ended.");
		}
	}
	
	private java.lang.Object		operatorThreadMutex = new java.lang.Object();					// Mutex to synch the thread.
	private PoolOperatorThread		operatorThread;													// The Pool Operator
	
	/**
	 * To set the operator thread. If it was running already, will stop it.
	 */
	private void resetOperator(PoolOperatorThread operatorThread, boolean synchStop, boolean synchNew) throws InterruptedException
	{
		// Only one operator thread exists at a time: the previous one is stopped before the new
		// one starts.
		synchronized (operatorThreadMutex)
		{
			if (synchStop)
				synchStopOperator();
			else
				asynchStopOperator();
			
			this.operatorThread = operatorThread;
			operatorThread.start();
			// The thread is joined while operatorThreadMutex is still held, so stop calls from
			// other threads wait until it ends.
			if (synchNew)
				operatorThread.join();
		}
	}

	/**
	 * To asynchronously stops the operator Thread.
	 */
	public void asynchStopOperator()
	{
		synchronized (operatorThreadMutex)
		{
			// Only interrupts the thread, which may still be finishing the pool it is working on.
			if (operatorThread != null)
				operatorThread.interrupt();
			
			operatorThread = null;
		}
	}
	
	/**
	 * To stops the operator Thread synchronously.
	 * 
	 * @throws InterruptedException 	The stopping thread has been interrupted.
	 */
	public void synchStopOperator() throws InterruptedException
	{
		synchronized (operatorThreadMutex)
		{
			if (operatorThread != null)
			{	
				operatorThread.interrupt();
				// The thread is joined while the mutex is held, so no other operator can start
				// until this one has ended.
				operatorThread.join();
			}
			
			operatorThread = null;
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------
	// Pool Thread Creators
	// -----------------------------------------------------------------------------------------------------------
	public static long EXPIRATION_THREAD_ITERATION_SLEEP = 1000; 	// 1 second. Used by the expiration thread.
    /**
     * Sleep between passes of the discard thread, in milliseconds.
     */
    public static final long DISCARD_THREAD_ITERATION_SLEEP = 100; 	// 100 milliseconds
    public static final long RESUME_THREAD_ITERATION_SLEEP = 100;	// 100 milliseconds
    public static final long SHUTDOWN_THREAD_ITERATION_SLEEP = 100;	// 100 milliseconds
    public static final long SUSPEND_THREAD_ITERATION_SLEEP = 100;	// 100 milliseconds
    /**
     * Bounds the shutdown and discard threads to one minute of iterations.
     */
    public static final long STOPKILL_THREAD_TTL = 60000;			// One minute

	/**
	 * Resumes all the pools in the node. If some Pool is already running, that's not an error. Synch.
	 */
	public void resume(java.lang.Object reason) throws InterruptedException
	{
		// Cleared first, so registerPool accepts pools again while the resume runs.
		isDiscarded = false;
		
		// The resume thread makes one pass and is joined before the expiration thread replaces it.
		resetOperator
		(
			new PoolOperatorThread("PoolManagerResume", 1, -1, RESUME_THREAD_ITERATION_SLEEP)
			{
				@Override
				protected boolean operate(Pool pool, java.lang.String id, com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps, com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg) throws Exception
				{
					pool.resume(reason);
					return false;
				}
			},
			false,
			true
		);
		
		// Now, in respect of expiration thread for pools.
		resetOperator
		(
			new PoolOperatorThread("PoolManagerPoolExpiration", -1, -1, EXPIRATION_THREAD_ITERATION_SLEEP)
			{
				// The expiration thread has no iteration or time limit. It checks every
				// EXPIRATION_THREAD_ITERATION_SLEEP milliseconds until another operator replaces
				// it.
				@Override
				protected boolean operate(Pool pool, java.lang.String id, com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps, com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg) throws Exception
				{
					// The operation
					logger.debug(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("592", "Checking Pool {0} for expiration. PoolTimeout: {1}; ActiveConnCount: {2}; LastReleaseTime: {3}; CurrentTimeMillis: {4}"), pool.toString(), cfg.getPoolTimeout(), ps.getActiveConnCount(), ps.getLastReleaseTime().getTimeInMillis(), java.lang.System.currentTimeMillis()));

					if (PoolState.RUNNING.equals(ps.getPoolState()) &&
							isPoolExpired(pool, id, ps, cfg))
					{
						logger.info(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("593", "Pool {0} has expired. Closing. PoolTimeout: {1}; ActiveConnCount: {2}; LastReleaseTime: {3}; CurrentTimeMillis: {4}"), pool.toString(), cfg.getPoolTimeout(), ps.getActiveConnCount(), ps.getLastReleaseTime().getTimeInMillis(), java.lang.System.currentTimeMillis()));
						
						pool.stop();
						return true;
					}
					
					return false;
				}

				private boolean isPoolExpired(Pool pool, java.lang.String id, com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps, com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg)
				{
					// A pool expires when a timeout is set, no connections are active, and it has
					// been idle longer than the timeout in milliseconds. For example, a timeout of
					// 300000 with the last release at t expires at t + 300001.
					return
						cfg.getPoolTimeout() > 0 &&
						(ps.getActiveConnCount() == 0) &&   
						(cfg.getPoolTimeout() < (java.lang.System.currentTimeMillis() - ps.getLastReleaseTime().getTimeInMillis()));
				}
				
				@Override
				protected boolean isPendingReprocessOnPoolStop(Pool pool, java.lang.String id, com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps, com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg)
				{
					return true;
				}

				@Override
				protected void reprocessOnPoolStop(Pool pool, java.lang.String id, com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps, com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg) throws RMConnectivityException, PoolingException
				{
					// Once the pool has stopped, its registration row and its in-memory instance
					// are removed.
					try {unregisterPool(cfg.getPlugInName(), cfg.getPoolName());}
					catch (PoolRunningException e) {/*Logically impossible */}
					catch (PoolNotFoundException e) {/*Logically impossible */}
				}
			},
			false,
			false
		);
	}
	
	
    /**
     * Creates the <code>PoolOperatorThread</code> and suspends all the pools in the node.
     */
    public void suspend(java.lang.Object reason) throws InterruptedException
    {
		// Runs one asynchronous pass. Because it replaces the operator, expiration checking stops
		// until resume starts it again.
		resetOperator
		(
			new PoolOperatorThread("PoolManagerSuspend", 1, -1, SUSPEND_THREAD_ITERATION_SLEEP)
			{
				@Override
				protected boolean operate(Pool pool, java.lang.String id, com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps, com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg) throws Exception
				{
					pool.suspend(reason);
					return false;
				}
			},
			false,
			false
		);
    }
    
    
    /**
     * Creates the <code>PoolOperatorThread</code> and stops all the pools in the node, waiting until they are
     * unregistered or the thread times out.
     */
    public void shutdown() throws InterruptedException
    {
		// This call is joined. It returns when every stopped pool has been unregistered, or once
		// STOPKILL_THREAD_TTL has passed.
		resetOperator
		(
			new PoolOperatorThread("PoolManagerShutdown", -1, STOPKILL_THREAD_TTL, SHUTDOWN_THREAD_ITERATION_SLEEP)
			{
				// The counter starts at -1 so the first hasToIterate call passes and sets it to 0.
				// It then counts pools stopped minus pools unregistered. For example, with two
				// pools: -1, then 0, then 2 after the first pass, then 0 after both are
				// reprocessed, which ends the loop.
				int pendingUnregister = -1;

				@Override
				protected boolean operate(Pool pool, java.lang.String id, com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps, com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg) throws Exception
				{
					pool.stop();
					pendingUnregister++;
					return true;
				}

				@Override
				protected boolean isPendingReprocessOnPoolStop(Pool pool, java.lang.String id, com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps, com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg)
				{
					return true;
				}

				@Override
				protected void reprocessOnPoolStop(Pool pool, java.lang.String id, com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps, com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg) throws RMConnectivityException, PoolingException
				{
					try
					{
						// The counter is decremented before unregistering, so a failed unregister
						// still counts as done.
						pendingUnregister--;
						unregisterPool(cfg.getPlugInName(), cfg.getPoolName());
					}
					catch (PoolRunningException e) {/*Logically impossible */}
					catch (PoolNotFoundException e) {/*Logically impossible */}
				}
				
				@Override
				protected boolean hasToIterate()
				{
					// The -1 start value passes this check once; with no hosted pools, the counter
					// stays at 0 and the thread ends after one pass.
					boolean res = super.hasToIterate() && pendingUnregister != 0;
					
					if (pendingUnregister == -1)
						pendingUnregister = 0;
					
					return res;
				}
			},
			false,
			true
		);
    }

    
    /**
     * Creates the <code>PoolOperatorThread</code> and discards all the pools in the node expecting the thread to finalize after the specified timeout.
     */
    public void discard() throws InterruptedException
    {
    	// Set first, so no new pool can be registered while the existing ones are killed.
    	isDiscarded = true;
    	
		resetOperator
		(
			new PoolOperatorThread("PoolManagerDiscard", -1, STOPKILL_THREAD_TTL, DISCARD_THREAD_ITERATION_SLEEP)
			{
				@Override
				protected boolean operate(Pool pool, java.lang.String id, com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps, com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg) throws Exception
				{
					pool.kill();
					return true;
				}
				
				
				// Reprocess when stopped
				@Override
				protected boolean isPendingReprocessOnPoolStop(Pool pool, java.lang.String id, com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps, com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg)
				{
					return true;
				}

				@Override
				protected void reprocessOnPoolStop(Pool pool, java.lang.String id, com.hp.ov.activator.pooling.data.PoolStatusDescriptor ps, com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor cfg) throws RMConnectivityException, PoolingException
				{
					// Killed pools are removed from memory only; their registration rows stay in
					// the database.
					try {memoryUnregister(id);}
					catch (PoolRunningException e) {/*Logically impossible */}
					catch (PoolNotFoundException e) {/*Logically impossible */}
				}
			},
			false,
			false
		);
    }

    
    /**
     * Removes all the Pool registrations of a resource manager node.
     *
     * @param resMgrNodeName	Name of the resource manager of which the Pool Registrations must be removed.
     *
     * @throws PoolingException 				DB error.
     * @throws RMConnectivityException			DB connectivity problem.
     */
    public void takeOver(java.lang.String resMgrNodeName) throws PoolingException, com.hp.ov.activator.resmgr.exception.RMConnectivityException
    {
        new PoolingDistributedExclusiveRoutine()
        {
			@Override
			protected java.lang.Object runExclusive(java.sql.Connection connection) throws java.sql.SQLException
			{
	    		PoolRegistrationBeanFactory registrationFactory = new PoolRegistrationBeanFactory(logger);

	    		// Deletes every registration row of that node. Limited pools it hosted can then be
	    		// registered by another node.
	    		java.util.List<PoolRegistrationBean> registrationBeans = registrationFactory.findByResMgrNodeName(connection, resMgrNodeName);
	    		
	    		// The warning is logged only when taking over another node.
	    		if (!localClusterNodeName.equals(resMgrNodeName))
	    			logger.warning(java.text.MessageFormat.format(com.hp.ov.activator.resmgrNLS.MsgHandler.getString("525", "Taking Over {0} for pool registrations: {1}"), resMgrNodeName, registrationBeans.toArray()));
	    		
	    		registrationFactory.deleteBeansByDefaultKey(connection, registrationBeans);
	    		
	    		return null;
			}
		}.run();
    }
    
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------
    // Data manipulation methods
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Obtains a local pool.
     *
     * @param plugInName		Name of the plug-in.
     * @param poolName			Name of the Pool
     *
     * @throws PoolNotFoundException			If the Pool is not instantiated in this node.
     */
    private Pool findLocalPool(java.lang.String plugInName, java.lang.String poolName) throws PoolNotFoundException
    {
    	Pool pool;
    	
    	try
    	{
    		pool = getLocalPool(PoolConfigurationBean.getID(plugInName, poolName));
    	}
    	catch (RemoteObjectException e)
    	{
        	// A pool known to be on another node counts as not found here, so these local
        	// operations never redirect.
        	throw new PoolNotFoundException(e);					// Not local
    	}
    	
    	if (pool == null)
    		throw new PoolNotFoundException();
    	else
    		return pool;
    }
    
    /**
     * Obtains a list of Pool Information objects for the running Pools from a list of the Pools,
     * from those running in this node.
     *
     * @param poolIDs			The Pools to retrieve.
     *
     * @return					The Pool info objects.
     */
    public java.util.List<PoolInstanceInfo> getRunningPoolsInfo(java.util.List<PoolID> poolIDs)
    {
    	java.util.List<PoolInstanceInfo> descriptions = new java.util.Vector<PoolInstanceInfo>();
    	
    	for (PoolID poolID : poolIDs)
    	{
    		// Null IDs, and pools not hosted on this node, are skipped.
    		if (poolID == null)
    			continue;
    			
    		Pool pool;
    		
    		try
    		{
    			pool = findLocalPool(poolID.plugInName, poolID.poolName);
    		}
    		catch (PoolNotFoundException e)			// The Pool is not in this node.
    		{
    			continue;
    		}
    		
    		PoolInstanceInfo poolDescription = new PoolInstanceInfo();
    		
    		// The configuration and status are read under the map lock, consistent with
    		// memoryUnregister, which removes and finalizes pools under the same lock.
    		synchronized (hostedPoolsMap)
    		{
	    		poolDescription.config = pool.getConfiguration();
	    		poolDescription.status = pool.getPoolStatus();
	    		descriptions.add(poolDescription);
    		}
    	}
    	
    	return descriptions;
    }
    
    /**
     * Creates a pool in the repository.
     * 
     * @param	config 	The configuration of the pool to create.
     * @throws	PoolRunningException				If the Pool is in Running state.
     * @throws	PoolAlreadyCreatedException			If the Pool is already created.
     * @throws	PoolInvalidConfigurationException	If the configuration is invalid.
     * @throws	PoolingException					For any other error in the query, including unknown reasons.
     * @throws	RMConnectivityException				For DB connectivity exceptions.
     */
    public void createPool(PoolConfigurationDescriptor config) throws PoolRunningException, PoolAlreadyCreatedException, PoolInvalidConfigurationException, PoolingException, com.hp.ov.activator.resmgr.exception.RMConnectivityException
    {
    	// Defaults are written into the caller's descriptor before the lock is taken.
    	setPoolConfigurationDefaults(config);
    	
        new PoolingDistributedExclusiveRoutine()
        {
			@Override
			protected java.lang.Object runExclusive(java.sql.Connection connection) throws java.sql.SQLException, PoolingException, RMConnectivityException
			{
	    		PoolConfigurationBeanFactory		configFactory = new PoolConfigurationBeanFactory(logger);
				PoolConnectionProviderConfigurationBeanFactory connProvConfigFactory = new PoolConnectionProviderConfigurationBeanFactory(logger);
	    		PoolRegistrationBeanFactory		registrationFactory = new PoolRegistrationBeanFactory(logger);
	    		PoolStateBeanFactory 			stateFactory = new PoolStateBeanFactory(logger);

	    		// If any node holds a registration, the pool counts as running, so its stored
	    		// configuration cannot change while it is hosted.
	    		if (!registrationFactory.findByPool(connection, config.getPlugInName(), config.getPoolName()).isEmpty())
	    			throw new PoolRunningException();
	    		
				PARPluginPoolingData	pluginData = providerPARPluginPoolingData.getPluginPoolingData(config.getPlugInName(), config.getPoolName());

				PoolImpl.validateConfig(config, pluginData.PARClassLoader, pluginData.defaultConnectionFactory, pluginData.globalPARContext);
				
				try
				{
	 		   		// The configuration, connection providers and states are inserted in one
	 		   		// transaction. A duplicate key is reported as PoolAlreadyCreatedException.
	 		   		configFactory.insertBeans(connection, java.util.Arrays.asList(configFactory.createBean(config)));
	 		   		connProvConfigFactory.insertBeans(connection, connProvConfigFactory.createBeans(config.getConnectionProviderConfigurations()).values());
	 			  	stateFactory.insertBeans(connection, stateFactory.createBeans(config.getStates()).values());
	 			  	
	            	// Return
	            	return null;
				}
				catch (java.sql.SQLException e)
				{
		    		if (com.hp.ov.activator.util.DBUtils.isUniqueConstraintViolation(e))
		    			throw new PoolAlreadyCreatedException();
		    		else
		    			throw e;
				}
			}
		}.run();
    }
    
    
    /**
     * Updates pool in the repository.
     * 
     * @param	config 	The configuration of the pool to update.
     * @throws	PoolRunningException				If the Pool is in Running state.
     * @throws	PoolNotCreatedException				If the Pool is not created.
     * @throws	PoolInvalidConfigurationException	If the configuration is invalid.
     * @throws	PoolingException					For any other error in the query, including unknown reasons.
     * @throws	RMConnectivityException				For DB connectivity exceptions.
     */
    public void updatePool(PoolConfigurationDescriptor config) throws PoolNotCreatedException, PoolInvalidConfigurationException, PoolingException, com.hp.ov.activator.resmgr.exception.RMConnectivityException
    {
    	setPoolConfigurationDefaults(config);
    	
        new PoolingDistributedExclusiveRoutine()
        {
			@Override
			protected java.lang.Object runExclusive(java.sql.Connection connection) throws java.sql.SQLException, PoolingException
			{
	    		PoolConfigurationBeanFactory		configFactory = new PoolConfigurationBeanFactory(logger);
				PoolConnectionProviderConfigurationBeanFactory connProvConfigFactory = new PoolConnectionProviderConfigurationBeanFactory(logger);
				java.util.Map<Bean.KeyValue, PoolConnectionProviderConfigurationBean> connProvConfigBeans = new java.util.HashMap<Bean.KeyValue, PoolConnectionProviderConfigurationBean>();
	    		PoolStateBeanFactory 			stateFactory = new PoolStateBeanFactory(logger);
	    		java.util.Map<Bean.KeyValue, PoolStateBean> stateBeans = new java.util.HashMap<Bean.KeyValue, PoolStateBean>();
	    		
	    		if (!new PoolRegistrationBeanFactory(logger).findByPool(connection, config.getPlugInName(), config.getPoolName()).isEmpty())
	    			throw new PoolRunningException();
	    		
				// Validate
				PARPluginPoolingData	pluginData = providerPARPluginPoolingData.getPluginPoolingData(config.getPlugInName(), config.getPoolName());

				PoolImpl.validateConfig(config, pluginData.PARClassLoader, pluginData.defaultConnectionFactory, pluginData.globalPARContext);
				
				try
				{
					// Obtain the persisted ones
					java.util.List<PoolConfigurationBean> configBeans = configFactory.findBeanByDefaultKey(connection, config.getPlugInName(), config.getPoolName());

					if (configBeans.isEmpty())
						throw new PoolNotCreatedException();
					
					PoolConfigurationBean configBean = configBeans.get(0);
					// Child rows (states and connection providers) are read and deleted before
					// their parent configuration, and are inserted again after it.
					connProvConfigFactory.toMapByDefaultKeyValue(connProvConfigBeans, connProvConfigFactory.findBeanByParentDefaultKey(connection, configBean));
					stateFactory.toMapByDefaultKeyValue(stateBeans, stateFactory.findBeanByParentDefaultKey(connection, configBean));
					
					// Second: delete them
					stateFactory.deleteBeansByDefaultKey(connection, stateBeans.values());
					connProvConfigFactory.deleteBeansByDefaultKey(connection, connProvConfigBeans.values());
					configFactory.deleteBeanByDefaultKey(connection, configBean);
					
					// Third: resync with the persisted states
					config.getStates().clear();
					// The caller's states are replaced by the stored ones, so an update cannot
					// change disable or suspend states. The caller's descriptor is modified as
					// well.
					config.getStates().addAll(configBean.getStates());
					
					// Fourth: insert the new configuration
	 		   		configFactory.insertBeans(connection, java.util.Arrays.asList(configFactory.createBean(config)));
	 		   		connProvConfigFactory.insertBeans(connection, connProvConfigFactory.createBeans(config.getConnectionProviderConfigurations()).values());
	 			  	stateFactory.insertBeans(connection, stateFactory.createBeans(config.getStates()).values());
	 			  	
	            	// Return
	            	return null;
				}
				catch (java.sql.SQLException e)
				{
		    		if (com.hp.ov.activator.util.DBUtils.isUniqueConstraintViolation(e))
		    			throw new PoolAlreadyCreatedException();
		    		else
		    			throw e;
				}
			}
		}.run();
    }
    
    
    /**
     * Deletes a pool in the repository.
     * 
     * @param 	plugInName	The plugInName of the pool to delete.
     * @param	poolName	The Pool name to delete.
     * @throws	PoolRunningException				If the Pool is in Running state.
     * @throws	PoolNotCreatedException				If the Pool is not created.
     * @throws	PoolingException					For any other error in the query, including unknown reasons.
     * @throws	RMConnectivityException				For DB connectivity exceptions.
     */
    public void deletePool(java.lang.String plugInName, java.lang.String poolName) throws PoolRunningException, PoolNotCreatedException, PoolingException, com.hp.ov.activator.resmgr.exception.RMConnectivityException
    {
        new PoolingDistributedExclusiveRoutine()
        {
			@Override
			protected java.lang.Object runExclusive(java.sql.Connection connection) throws java.sql.SQLException, PoolingException
			{
	    		PoolConfigurationBeanFactory		configFactory = new PoolConfigurationBeanFactory(logger);
				PoolConnectionProviderConfigurationBeanFactory connProvConfigFactory = new PoolConnectionProviderConfigurationBeanFactory(logger);
				java.util.Map<Bean.KeyValue, PoolConnectionProviderConfigurationBean> connProvConfigBeans = new java.util.HashMap<Bean.KeyValue, PoolConnectionProviderConfigurationBean>();
	    		PoolStateBeanFactory 			stateFactory = new PoolStateBeanFactory(logger);
	    		java.util.Map<Bean.KeyValue, PoolStateBean> stateBeans = new java.util.HashMap<Bean.KeyValue, PoolStateBean>();
	    		
	    		// Deletion is refused while any node holds a registration for the pool.
	    		if (!new PoolRegistrationBeanFactory(logger).findByPool(connection, plugInName, poolName).isEmpty())
	    			throw new PoolRunningException();
	    		
				try
				{
					// Obtain the persisted ones
					java.util.List<PoolConfigurationBean> configBeans = configFactory.findBeanByDefaultKey(connection, plugInName, poolName);

					if (configBeans.isEmpty())
						throw new PoolNotCreatedException();
					
					PoolConfigurationBean configBean = configBeans.get(0);
					connProvConfigFactory.toMapByDefaultKeyValue(connProvConfigBeans, connProvConfigFactory.findBeanByParentDefaultKey(connection, configBean));
					stateFactory.toMapByDefaultKeyValue(stateBeans, stateFactory.findBeanByParentDefaultKey(connection, configBean));
					
					// Second: delete them
					stateFactory.deleteBeansByDefaultKey(connection, stateBeans.values());
					connProvConfigFactory.deleteBeansByDefaultKey(connection, connProvConfigBeans.values());
					configFactory.deleteBeanByDefaultKey(connection, configBean);
				}
				catch (java.sql.SQLException e)
				{
		    		if (com.hp.ov.activator.util.DBUtils.isUniqueConstraintViolation(e))
		    			throw new PoolAlreadyCreatedException();
		    		else
		    			throw e;
				}
				
            	// Return
            	return null;
			}
		}.run();
    }
    
    
    /**
     * Enables the pool in the repository. Does nothing if already enabled.
     * 
     * @param	plugInName  The plugInName of the pool to enable.
     * @param	poolName	The Pool name to enable.
     * @throws	PoolNotCreatedException				If the Pool is not created.
     * @throws	PoolingException					For any other error in the query, including unknown reasons.
     * @throws	RMConnectivityException				For DB connectivity exceptions.
     */
    public void enablePool(java.lang.String plugInName, java.lang.String poolName) throws PoolNotCreatedException, PoolingException, com.hp.ov.activator.resmgr.exception.RMConnectivityException
    {
        new PoolingDistributedExclusiveRoutine()
        {
			@Override
			protected java.lang.Object runExclusive(java.sql.Connection connection) throws java.sql.SQLException, PoolingException
			{
	    		PoolStateBeanFactory 			stateFactory = new PoolStateBeanFactory(logger);
	    		PoolStateBean stateBean = stateFactory.createBean();	// KeepAlive state.
	    		
	    		stateBean.setPlugInName(plugInName);
	    		stateBean.setPoolName(poolName);
	    		stateBean.setState(PoolState.STOPPED.name());
	    		stateBean.setReason(PoolState.STOPPED.name());

	    		// Deleting a marker that is absent changes nothing, so enabling twice is harmless.
	    		try
				{
					// Only if it is there
				  	stateFactory.deleteBeansByDefaultKey(connection, java.util.Arrays.asList(stateBean));
				}
				catch (java.sql.SQLException e)
				{
		    		throw e;
				}
				
            	// Return
            	return null;
			}
		}.run();
    }
    
    
    /**
     * Disables the pool in the repository. Does nothing if already disabled.
     * 
     * @param	plugInName  The plugInName of the pool to disable.
     * @param	poolName	The Pool name to disable.
     * @throws	PoolNotCreatedException				If the Pool is not created.
     * @throws	PoolingException					For any other error in the query, including unknown reasons.
     * @throws	RMConnectivityException				For DB connectivity exceptions.
     */
    public void disablePool(java.lang.String plugInName, java.lang.String poolName) throws PoolNotCreatedException, PoolingException, com.hp.ov.activator.resmgr.exception.RMConnectivityException
    {
        new PoolingDistributedExclusiveRoutine()
        {
			@Override
			protected java.lang.Object runExclusive(java.sql.Connection connection) throws java.sql.SQLException, PoolingException
			{
	    		PoolStateBeanFactory 			stateFactory = new PoolStateBeanFactory(logger);
	    		PoolStateBean stateBean = stateFactory.createBean();				// KeepAlive state.
	    		stateBean.setPlugInName(plugInName);
	    		stateBean.setPoolName(poolName);
	    		stateBean.setState(PoolState.STOPPED.name());
	    		stateBean.setReason(PoolState.STOPPED.name());

	    		try
				{
				  	// A duplicate marker is ignored, so disabling twice is harmless.
				  	stateFactory.insertBeans(connection, java.util.Arrays.asList(stateBean));
				}
				catch (java.sql.SQLException e)
				{
		    		if (!com.hp.ov.activator.util.DBUtils.isUniqueConstraintViolation(e))
		    			throw e;
				}
				
            	// Return
            	return null;
			}
		}.run();
    }
    
    
    /**
     * Resumes a Pool.
     * 
     * @param 	plugInName		The plugInName of the Pool to resume.
     * @param	poolName		The Pool name to resume.
     * 
     * @throws	PoolClosedException	If the Pool has been closed because its owner plug-in has gone down.
	 * @throws	PoolNotFoundException				If there isn't a Pool with that pool ID.
     */
    public void resumePool(java.lang.String plugInName, java.lang.String poolName) throws PoolClosedException, PoolNotFoundException
    {
    	synchronized (hostedPoolsMap)
    	{
    		// The resume runs under the map lock, so it cannot interleave with memoryUnregister
    		// removing and finalizing the pool.
    		findLocalPool(plugInName, poolName).resume();
    	}
	}
    
    
    /**
     * Resumes a Pool with a specified condition
     * 
     * @param 	plugInName		The plugInName of the Pool to resume.
     * @param	poolName		The Pool name to resume.
     * @param	reason			The reason for the suspension.
     * 
     * @throws	PoolClosedException	If the Pool has been closed because its owner plug-in has gone down.
     * @throws	PoolNotFoundException				If there isn't a Pool with that pool ID.
     */
    public void resumePool(java.lang.String plugInName, java.lang.String poolName, java.lang.String reason) throws PoolClosedException, PoolNotFoundException
    {
    	synchronized (hostedPoolsMap)
    	{
    		findLocalPool(plugInName, poolName).resume(reason);
    	}
	}
    
    
	/**
	 * Stops a <code>Pool</code>.
	 * 
     * @param 	plugInName		The plugInName of the Pool to stop.
     * @param	poolName		The Pool name to stop.
     * 
	 * @throws	PoolNotFoundException				If there isn't a Pool with that pool ID.
	 */
	public void stopPool(java.lang.String plugInName, java.lang.String poolName) throws PoolNotFoundException
	{
		findLocalPool(plugInName, poolName).stop();
	}
	
	
	/**
	 * Kills a <code>Pool</code>.
	 * 
	 * @param 	plugInName		The plugInName of the Pool to interrupt.
     * @param	poolName		The Pool name to interrupt.
	 * 
	 * @throws	PoolNotFoundException				If there isn't a Pool with that pool ID.
	 */
	public void killPool(java.lang.String plugInName, java.lang.String poolName) throws PoolNotFoundException
	{
		findLocalPool(plugInName, poolName).kill();
	}
	
	
    /**
     * Suspends a <code>Pool</code> for a specified reason.
     * 
     * @param 	plugInName		The plugInName of the Pool to suspend.
     * @param	poolName		The Pool name to suspend.
     * @param 	reason			The reason of the suspension (opaque for the suspender).
     * 
     * @throws	PoolClosedException					If the Pool has been closed because its owner plug-in has gone down.
	 * @throws	PoolNotFoundException				If there isn't a Pool with that pool ID.
     */
    public void suspendPool(java.lang.String plugInName, java.lang.String poolName, java.lang.Object reason) throws PoolClosedException, PoolNotFoundException
    {
        findLocalPool(plugInName, poolName).suspend(reason);
    }
    
    
    /**
     * Suspends a <code>Pool</code>.
     * 
     * @param 	plugInName		The plugInName of the Pool to suspend.
     * @param	poolName		The Pool name to suspend.
     * 
     * @throws	PoolClosedException					If the Pool has been closed because its owner plug-in has gone down.
	 * @throws	PoolNotFoundException				If there isn't a Pool with that pool ID.
     */
    public void suspendPool(java.lang.String plugInName, java.lang.String poolName) throws PoolClosedException, PoolNotFoundException
    {
        findLocalPool(plugInName, poolName).suspend();
    }
    
    
    /**
     * Registers a pool in the global pool registration repository.
     * 
     * @param 	config 	The configuration of the pool to register.
     * 
     * @throws	PoolInvalidConfigurationException	If the configuration does not match the one in the repository.
     * @throws	RemoteObjectException	The Pool is in another cluster node.
     * @throws	RMConnectivityException	For DB connectivity exceptions.
     * @throws	PoolingException				For any other error in the query.
     */
    public void registerPool(PoolConfigurationDescriptor config) throws RemoteObjectException, PoolInvalidConfigurationException, com.hp.ov.activator.resmgr.exception.RMConnectivityException, PoolingException
    {
    	// persist is false, so a configuration not found in the database is used in memory only
    	// and not stored.
    	registerPool(config, false);
    }
    
    
    /**
     * Unregisters a pool from the global pool registration repository.
     * 
     * @param 	id	The ID of the pool to unregister.
     * @throws	PoolRunningException				If the Pool is in Running state.
     * @throws	PoolNotFoundException				If there isn't a Pool with that pool ID.
     * @throws	PoolingException					For any other error in the query.
     * @throws	RMConnectivityException				For DB connectivity exceptions.
     */
    public void unregisterPool(PoolID id) throws PoolRunningException, PoolNotFoundException, com.hp.ov.activator.resmgr.exception.RMConnectivityException, PoolingException
    {
        unregisterPool(id.plugInName, id.poolName);
    }
    
    
	/**
	 * Sets the configuration of the <code>Pool</code>. A copy of the configuration, completed with the defaults,
	 * is applied to the local Pool.
     * 
     * @param 	cfg 	The new configuration.
     * 
	 * @throws	PoolIllegalConfigurationChangeException		If the new configuration differs from the current one in fields
	 * 														not modifiable in runtime.
	 * @throws	PoolNotFoundException						If there isn't a Pool with that pool ID.
	 * @throws	PoolInvalidConfigurationException			If the configuration is not valid (either wrong or incomplete).
	 */
	public void setPoolConfiguration(PoolConfigurationDescriptor cfg) throws PoolIllegalConfigurationChangeException, PoolInvalidConfigurationException, PoolNotFoundException
	{
		// Defaults are filled into a new descriptor built from cfg, and that descriptor is applied
		// to the hosted pool.
		PoolConfigurationDescriptor copy = new PoolConfigurationDescriptor(cfg);
		setPoolConfigurationDefaults(copy);
		findLocalPool(copy.getPlugInName(), copy.getPoolName()).setConfiguration(copy);
	}
	
	
	/**
	 * Gets the pool configuration for a pool specified by a plug-in name and a pool name.
	 * 
     * @param 	plugInName		The plugInName of the Pool.
     * @param	poolName		The Pool name.
     * 
     * @return the descriptor of the configuration.
     * 
     * @throws	PoolNotFoundException				If there isn't a Pool with that pool ID.
	 */
	public PoolConfigurationDescriptor getPoolConfiguration(java.lang.String plugInName, java.lang.String poolName) throws PoolNotFoundException
	{
		return findLocalPool(plugInName, poolName).getConfiguration();
	}
	
	
	/**
	 * Obtains the current state of the Connection Provider Pool specified by its Pool ID in this Resource Manager.
	 *
	 * @param 	plugInName		The plugInName of the Pool.
     * @param	poolName		The Pool name.
	 *
	 * @return The current state of the Pool.
	 * 
     * @throws	PoolNotFoundException				If there isn't a Pool with that pool ID.
	 */
	public PoolStatusDescriptor getPoolState(java.lang.String plugInName, java.lang.String poolName) throws PoolNotFoundException
	{
		return findLocalPool(plugInName, poolName).getPoolStatus();
	}
	
	
	// -----------------------------------------------------------------------------------------------------------
	// Inner classes and interfaces
	// -----------------------------------------------------------------------------------------------------------
	public static final java.lang.String KEEPALIVE_SYSTEM_SUSPEND = "KEEPALIVE_SYSTEM_SUSPEND";
	/**
	 * Suspension reasons set by the system; registerPool does not reapply them when a pool is
	 * instantiated.
	 */
	public static final java.lang.String OPERATOR_SYSTEM_SUSPEND = "OPERATOR_SYSTEM_SUSPEND";
	/**
	 * Interface to get a data base Connection
	 */
	public static interface DBProvider
	{
		/**
		 * Every connection borrowed in this class is released in a finally block.
		 */
		public java.sql.Connection borrow() throws com.hp.ov.activator.resmgr.exception.RMConnectivityException;
		public void release(java.sql.Connection connection);
	}
	
	
	/**
	 * Interface to obtain the local PARPlugin data to instantiate Connections.
	 */
	public static interface PARPluginPoolingDataProvider
	{
		public PARPluginPoolingData getPluginPoolingData(java.lang.String PARName, java.lang.String poolName) throws PoolingException;
	}
}
