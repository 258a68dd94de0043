/*
 * Defines the remote contract a resource manager exposes over RMI, adding to the transactional,
 * service-execution and keep-alive interfaces it extends. Callers run task do and undo steps,
 * query and control the manager, adjust jobs and locks, manage pool lifecycles and read log
 * entries. Each method declares RemoteException, so any call can fail in transport as well as with
 * the domain exceptions listed beside it.
 */
package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.log.LogQueueEntry;
import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolID;
import com.hp.ov.activator.pooling.data.PoolInstanceInfo;
import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.exception.RMLockNotFoundException;
import com.hp.ov.activator.resmgr.exception.RMSuspendedException;
import com.hp.ov.activator.resmgr.exception.RMThreadNotFoundException;
import com.hp.ov.activator.resmgr.kernel.ResourceLockBean;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolIllegalConfigurationChangeException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolAlreadyCreatedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolNotCreatedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolNotFoundException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolRunningException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.RemoteObjectException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

public interface HPIAResourceManager extends XARemoteResource, RMServiceExecution, RMKeepAlive, Remote {
    /**
     * Forward execution returns an ActivationResult, while executeUndo returns an
     * ExecutionDescriptor; neither declares a checked exception besides RemoteException, so
     * checked task failures have to come back inside the returned object.
     */
    ActivationResult executeDo(String taskName, String[] args) throws RemoteException;

    ExecutionDescriptor executeUndo(String taskName, String[] args) throws RemoteException;

    Integer getOpenTransactionCount() throws RemoteException;

    boolean isActive() throws RemoteException;

    void shutdown() throws RemoteException;

    void ping() throws RemoteException;

    Boolean reloadConfiguration() throws RemoteException;

    /**
     * The declared exceptions keep connectivity, missing lock, suspended manager, missing thread
     * and SQL failures apart, so a caller can react to each differently from a plain remote error.
     */
    void lockReleaseNotification(ResourceLockBean bean, String threadName, String lockArgs, int lockId)
            throws RMConnectivityException, RMLockNotFoundException, RMSuspendedException,
            RMThreadNotFoundException, RemoteException, SQLException;

    boolean changePriority(long jobId, int priority) throws SQLException, RemoteException;

    int killJob(long jobid) throws RemoteException;

    /**
     * Takes pool IDs in and returns PoolInstanceInfo entries; the signature does not bind the
     * result's size or order to the input list.
     */
    List<PoolInstanceInfo> getRunningPoolsInfo(List<PoolID> poolIDs) throws RemoteException;

    void setPoolConfiguration(PoolConfigurationDescriptor config) throws PoolInvalidConfigurationException,
            RemoteException, PoolIllegalConfigurationChangeException, PoolNotFoundException;

    /**
     * Create declares PoolAlreadyCreatedException, whereas update, delete, enable and disable
     * declare PoolNotCreatedException, which implies a pool is created before those calls. Delete
     * also declares PoolRunningException.
     */
    void createPool(PoolConfigurationDescriptor config) throws RemoteException, PoolingException,
            PoolAlreadyCreatedException, PoolRunningException, RMConnectivityException;

    void updatePool(PoolConfigurationDescriptor config) throws PoolingException, RemoteException,
            PoolNotCreatedException, RMConnectivityException;

    void deletePool(PoolID poolID) throws RemoteException, PoolRunningException, PoolingException,
            PoolNotCreatedException, RMConnectivityException;

    void enablePool(PoolID poolID) throws RemoteException, PoolingException, PoolNotCreatedException,
            RMConnectivityException;

    void disablePool(PoolID poolID) throws RemoteException, PoolingException, PoolNotCreatedException,
            RMConnectivityException;

    /**
     * Resume and suspend carry a reason string and declare PoolClosedException, while stop and
     * kill declare RemoteObjectException instead.
     */
    void resumePool(PoolID poolID, String reason) throws RemoteException, PoolClosedException,
            PoolNotFoundException;

    void stopPool(PoolID poolID) throws RemoteException, PoolNotFoundException, RemoteObjectException;

    void killPool(PoolID poolID) throws RemoteException, PoolNotFoundException, RemoteObjectException;

    void suspendPool(PoolID poolID, String reason) throws RemoteException, PoolClosedException,
            PoolNotFoundException;

    /**
     * Register and unregister both declare RMConnectivityException and PoolingException; only
     * unregister adds PoolRunningException.
     */
    void registerPool(PoolConfigurationDescriptor config) throws RemoteObjectException,
            PoolInvalidConfigurationException, RemoteException, RMConnectivityException, PoolingException;

    void unregisterPool(PoolID poolID) throws RemoteException, PoolNotFoundException,
            PoolingException, PoolRunningException, RMConnectivityException;

    /**
     * Returns LogQueueEntry objects, with timeout and maxItems passed as long values.
     */
    List<LogQueueEntry> getLogSearchItems(long timeout, long maxItems) throws RemoteException;
}
