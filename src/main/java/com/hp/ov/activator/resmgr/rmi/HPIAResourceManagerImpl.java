/*
 * Makes a resource manager kernel (ResMgr) reachable over Java RMI, and most methods hand their
 * arguments straight to the ResMgr given to the constructor. The XA methods pass on
 * transaction-manager calls that use a caller-supplied XidSerial. The executeAtomicTask overload
 * without an XidSerial and delegateAtomicTask each build a fresh XID with a new uid and throwaway
 * state savers. Each registers that XID with ResMgr, runs the task, ends the XID, commits or rolls
 * back by the result's major code, and then removes it. executeDo and executeUndo run a task on an
 * unregistered XID with fixed job id "1". shutdown stops the kernel first and then ends the whole
 * process on a background thread.
 */
package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.log.LogQueueEntry;
import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolID;
import com.hp.ov.activator.pooling.data.PoolInstanceInfo;
import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.AtomicServices;
import com.hp.ov.activator.resmgr.ConcreteActivationResult;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.ImmutableExecutionDescriptor;
import com.hp.ov.activator.resmgr.ImmutableExecutionDescriptorFactory;
import com.hp.ov.activator.resmgr.XIDStates;
import com.hp.ov.activator.resmgr.XidSerial;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.exception.RMLockNotFoundException;
import com.hp.ov.activator.resmgr.exception.RMSuspendedException;
import com.hp.ov.activator.resmgr.exception.RMThreadNotFoundException;
import com.hp.ov.activator.resmgr.kernel.ConcreteDataUploader;
import com.hp.ov.activator.resmgr.kernel.NullDataUploader;
import com.hp.ov.activator.resmgr.kernel.RMServer;
import com.hp.ov.activator.resmgr.kernel.ResMgr;
import com.hp.ov.activator.resmgr.kernel.ResourceLockBean;
import com.hp.ov.activator.resmgr.kernel.XID;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolIllegalConfigurationChangeException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolAlreadyCreatedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolNotCreatedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolNotFoundException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolRunningException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.RemoteObjectException;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.PARPlugin;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

public class HPIAResourceManagerImpl extends UnicastRemoteObject implements HPIAResourceManager {

    private static final long serialVersionUID = -2839677909640144833L;

    /**
     * The single kernel that every remote call reaches; it is set once in the constructor and
     * never replaced.
     */
    private final ResMgr resMgr;

    /**
     * The no-argument UnicastRemoteObject constructor exports this object on an anonymous port,
     * which is why construction can throw RemoteException.
     */
    public HPIAResourceManagerImpl(ResMgr resMgr) throws RemoteException {
        super();
        this.resMgr = resMgr;
    }


    /**
     * Runs inside the caller's existing transaction, and no XID is created, ended or committed
     * here. The caller drives that lifecycle through start, end, prepare, commit or rollback.
     */
    @Override
    public ActivationResult executeAtomicTask(XidSerial xidSerial, String taskName,
        String[] args, boolean ignoreLockArg, String jobId, String wfName, String priority, String serviceId, String woid, String wftype, String wfst) throws RemoteException {
        return resMgr.executeAtomicTask(xidSerial, taskName, args, ignoreLockArg, jobId, wfName, priority, serviceId, woid, wftype, wfst);
    }


    /**
     * Following XA, onePhase true asks for a single-phase commit with no earlier prepare.
     */
    @Override
    public void commit(XidSerial xid, boolean onePhase) throws XAException, RemoteException {
        resMgr.XAcommit(xid, onePhase);
    }


    @Override
    public void end(XidSerial xidSerial, int flags) throws XAException, RemoteException {
        resMgr.XAend(xidSerial, flags);
    }


    @Override
    public void forget(XidSerial xid) throws XAException, RemoteException {
        resMgr.XAforget(xid);
    }


    /**
     * Returns the XA vote code from ResMgr, such as XAResource.XA_OK or XA_RDONLY.
     */
    @Override
    public int prepare(XidSerial xid) throws XAException, RemoteException {
        return resMgr.XAprepare(xid);
    }


    /**
     * The flags follow XA scan rules (TMSTARTRSCAN, TMENDRSCAN, TMNOFLAGS).
     */
    @Override
    public XidSerial[] recover(int flags) throws XAException, RemoteException {
        return resMgr.XArecover(flags);
    }


    @Override
    public void rollback(XidSerial xid) throws XAException, RemoteException {
        resMgr.XArollback(xid);
    }


    @Override
    public void start(XidSerial xidSerial, int flags) throws XAException, RemoteException {
        resMgr.XAstart(xidSerial, flags);
    }


    /**
     * Runs the task in do-and-check mode and collects uploaded data in a ConcreteDataUploader so
     * it can travel back with the result. The execution descriptor is turned into an immutable
     * copy before it is returned.
     */
    @Override
    public ActivationResult executeDo(String taskName, String[] args) throws RemoteException {
        ConcreteDataUploader uploader = new ConcreteDataUploader();
        ExecutionDescriptor result = runTask(PARPlugin.DO_AND_CHECK, taskName, args, uploader);
        ImmutableExecutionDescriptorFactory imFactory = new ImmutableExecutionDescriptorFactory();
        return new ConcreteActivationResult(imFactory.getImmutableExecutionDescriptor(result), uploader.getUploadedData(), null);
    }


    /**
     * Runs the task in undo-and-check mode and discards uploads through a NullDataUploader. It
     * returns the raw ExecutionDescriptor, not an ActivationResult.
     */
    @Override
    public ExecutionDescriptor executeUndo(String taskName, String[] args) throws RemoteException {
        return runTask(PARPlugin.UNDO_AND_CHECK, taskName, args, new NullDataUploader(PARPlugin.UNDO_AND_CHECK));
    }


    /**
     * Shared by executeDo and executeUndo. The XID here has serial 1 and job id "1", is never
     * passed to addXID, and is not ended, committed or rolled back in this method. The two
     * trailing arguments are -1 here, whereas the atomic-task paths pass DO_ACTIVE and
     * DO_COMPLETE.
     */
    private ExecutionDescriptor runTask(int taskType, String taskName, String[] args, DataUploader uploader) {
        AtomicTaskStateSaverForTestAtomicTask ats = new AtomicTaskStateSaverForTestAtomicTask();
        TransactionStateSaverForTestAtomicTask ts = new TransactionStateSaverForTestAtomicTask();
        DoneRequestorForTestAtomicTask doneRequestor = new DoneRequestorForTestAtomicTask();
        // Each call draws a new uid from the kernel's generator, so two XIDs built from the same
        // XidSerial still get different uids.
        long rmsUid = resMgr.getUidGenerator().getUID();
        XidSerial xidSerial = new XidSerial(1, null, null);
        XID xid = new XID(xidSerial, resMgr, resMgr.getLog(), rmsUid);
        xid.setState(XIDStates.ACTIVE);
        xid.setJobId("1");
        return resMgr.runService(taskType, taskName, args, xid, ats, ts, doneRequestor, uploader, -1, -1);
    }

    /**
     * Runs a task in its own transaction from start to finish. jobId must parse as an int: "42"
     * gives XidSerial(42, null, null), while "abc" or "3000000000" throws NumberFormatException
     * before any XID is registered.
     */
    public ActivationResult executeAtomicTask(String taskName, String[] args, boolean ignoreLockArg, String jobId, String wfName, String priority, String serviceId, String woid, String wftype, String wfst) throws RemoteException {
        ConcreteDataUploader uploader = new ConcreteDataUploader();
        AtomicTaskStateSaverForTestAtomicTask ats = new AtomicTaskStateSaverForTestAtomicTask();
        TransactionStateSaverForTestAtomicTask ts = new TransactionStateSaverForTestAtomicTask();
        DoneRequestorForTestAtomicTask doneRequestor = new DoneRequestorForTestAtomicTask();

        long rmsUid = resMgr.getUidGenerator().getUID();
        XidSerial xidSerial = new XidSerial(Integer.parseInt(jobId), null, null);
        XID xid = new XID(xidSerial, resMgr, resMgr.getLog(), rmsUid);
        // A local run is marked false, while delegateAtomicTask marks its XID true.
        xid.setRedirected(false);
        xid.setState(XIDStates.ACTIVE);
        xid.setJobId(jobId);
        xid.setIgnoreLockArg(ignoreLockArg);
        xid.setWorkflowName(wfName);
        xid.setPriority(priority);
        xid.setServiceId(serviceId);
        xid.setWorkflowOrderId(woid);
        xid.setWorkflowType(wftype);
        xid.setWorkflowState(wfst);

        // Registration comes before runService so the kernel can look up this transaction while
        // the task runs; removeXID below undoes it.
        resMgr.addXID(xid);

        ExecutionDescriptor result = resMgr.runService(PARPlugin.DO_AND_CHECK, taskName, args, xid, ats, ts, doneRequestor, uploader, AtomicServices.DO_ACTIVE, AtomicServices.DO_COMPLETE);
        ImmutableExecutionDescriptorFactory imFactory = new ImmutableExecutionDescriptorFactory();
        ImmutableExecutionDescriptor immutableResult = imFactory.getImmutableExecutionDescriptor(result);
        try {
            // XA needs end before commit or rollback. The commit is one-phase, with no prepare,
            // because this resource is the only party. Only a major code of OK commits, and every
            // other code rolls back.
            xid.XAend(XAResource.TMNOFLAGS);
            if (immutableResult.getMajorCode() == ExecutionDescriptor.OK)
                xid.XAcommit(true);
            else
                xid.XArollback();
        } catch (XAException e) {
            // Commit or rollback failures are logged rather than rethrown, so the caller still
            // gets a result and the XID is still removed.
            resMgr.getLog().enqueueAll(0, 0,
            "HPIAResourceManager.executeAtomicTask", -1, xid.toString(),
                MessageFormat.format(MsgHandler.getString("488",
                    "Error when commitng or rolling back the transaction for job {0} when executing atomic task {1} : Error ::{2}"),
                    new Object[] { jobId, taskName, e }));
            // Only an OK result is replaced. For example, an OK run whose commit throws is
            // returned as ERROR with the exception text, while a result that already failed keeps
            // its own code and message.
            if (immutableResult.getMajorCode() == ExecutionDescriptor.OK)
                immutableResult = imFactory.getImmutableExecutionDescriptor(new ExecutionDescriptor(ExecutionDescriptor.ERROR, e.toString()));
        }

        // Runs after the XA step whether it succeeded or not, because the XAException is caught
        // above.
        resMgr.removeXID(xid);

        // The third argument to ConcreteActivationResult is null on every path in this class.
        return new ConcreteActivationResult(immutableResult, uploader.getUploadedData(), null);
    }


    /**
     * Works like the XidSerial-free executeAtomicTask, but the caller chooses taskType, the XID is
     * marked redirected, and the task runs through runServiceRemoteObject. Cleanup sits in
     * finally, so the XID is ended, settled and removed even when execution throws, and the
     * exception then propagates to the caller.
     */
    public ActivationResult delegateAtomicTask(int taskType, String taskName, String[] args, boolean ignoreLockArg, String jobId, String wfName, String priority, String serviceId, String woid, String wftype, String wfst) throws RemoteException,
        RemoteObjectException {
        // Stays null if runServiceRemoteObject or the factory throws, and the finally block then
        // takes that as a failure and rolls back.
        ImmutableExecutionDescriptor immutableResult = null;
        ConcreteDataUploader uploader = new ConcreteDataUploader();
        AtomicTaskStateSaverForTestAtomicTask ats = new AtomicTaskStateSaverForTestAtomicTask();
        TransactionStateSaverForTestAtomicTask ts = new TransactionStateSaverForTestAtomicTask();
        DoneRequestorForTestAtomicTask doneRequestor = new DoneRequestorForTestAtomicTask();

        long rmsUid = resMgr.getUidGenerator().getUID();
        XidSerial xidSerial = new XidSerial(Integer.parseInt(jobId), null, null);
        XID xid = new XID(xidSerial, resMgr, resMgr.getLog(), rmsUid);
        xid.setRedirected(true);
        xid.setState(XIDStates.ACTIVE);
        xid.setJobId(jobId);
        xid.setIgnoreLockArg(ignoreLockArg);
        xid.setWorkflowName(wfName);
        xid.setPriority(priority);
        xid.setServiceId(serviceId);
        xid.setWorkflowOrderId(woid);
        xid.setWorkflowType(wftype);
        xid.setWorkflowState(wfst);

        resMgr.addXID(xid);

        try {
            ExecutionDescriptor result = resMgr.runServiceRemoteObject(taskType, taskName, args, xid, ats, ts, doneRequestor, uploader, AtomicServices.DO_ACTIVE, AtomicServices.DO_COMPLETE);
            ImmutableExecutionDescriptorFactory imFactory = new ImmutableExecutionDescriptorFactory();
            immutableResult = imFactory.getImmutableExecutionDescriptor(result);
        } finally {
            try {
                xid.XAend(XAResource.TMNOFLAGS);
                // The null check is needed because this finally block also runs after an
                // exception, when no result exists.
                if (immutableResult != null && immutableResult.getMajorCode() == ExecutionDescriptor.OK)
                    xid.XAcommit(true);
                else
                    xid.XArollback();
            } catch (XAException e) {
                resMgr.getLog().enqueueAll(0, 0,
                "HPIAResourceManager.delegateAtomicTask", -1,
                    xid.toString(), MessageFormat.format(MsgHandler.getString("488", "Error when commitng or rolling back the transaction for job {0} when executing atomic task {1} : Error ::{2}"), new Object[] { jobId, taskName, e }));
                // As in executeAtomicTask, a rollback or commit error turns only an OK result into
                // ERROR.
                if (immutableResult != null && immutableResult.getMajorCode() == ExecutionDescriptor.OK)
                    immutableResult = new ImmutableExecutionDescriptorFactory().getImmutableExecutionDescriptor(new ExecutionDescriptor(ExecutionDescriptor.ERROR, e.toString()));
            }

            resMgr.removeXID(xid);
        }

        // Reached only when no exception escaped the try block, so immutableResult has been
        // assigned by the factory.
        return new ConcreteActivationResult(immutableResult, uploader.getUploadedData(), null);
    }


    @Override
    public Integer getOpenTransactionCount() {
        return resMgr.getOpenTransactionCount();
    }


    @Override
    public boolean isActive() {
        return resMgr.isActive();
    }


    /**
     * The kernel is stopped synchronously, and only the process exit is deferred.
     */
    @Override
    public void shutdown() {
        resMgr.shutdown();
        // the call returns, the service stops listening, then the process ends and the shutdown hook of ResMgr runs
        new Thread(() -> { try { Thread.sleep(500); } catch (InterruptedException e) { } RMServer.stop(); System.exit(0); }).start();
    }


    /**
     * Has no body: a call that returns proves the server is reachable, and any failure shows up as
     * RemoteException from the RMI layer.
     */
    @Override
    public void ping() throws RemoteException {
    }


    @Override
    public Boolean reloadConfiguration() {
        return resMgr.reloadConfiguration();
    }


    @Override
    public boolean checkDBConnection() throws RemoteException {
        return resMgr.checkDBConnection();
    }


    @Override
    public void discard() throws RemoteException {
        resMgr.discard();
    }


    @Override
    public boolean isSuspended() throws RemoteException {
        return resMgr.isSuspended();
    }


    @Override
    public void nodeDown(String name) throws RemoteException {
        resMgr.nodeDown(name);

    }


    @Override
    public void nodeUp(String name) throws RemoteException {
        resMgr.nodeUp(name);
    }


    /**
     * Both flags are passed unchanged, so their meaning is set by ResMgr.resume.
     */
    @Override
    public void resume(boolean checkActivator, boolean isResume) throws RemoteException {
        resMgr.resume(checkActivator, isResume);
    }


    @Override
    public void suspend(boolean checkActivator) throws RemoteException {
        resMgr.suspend(checkActivator);
    }


    @Override
    public void waitTillAllThreadsAreCompleted() throws RemoteException {
        resMgr.waitTillAllThreadsAreCompleted();
    }


    @Override
    public void takeover(String nodeName) throws RemoteException {
        resMgr.takeover(nodeName);
    }


    /**
     * Passes on every kernel exception, including SQLException, to the remote caller unchanged.
     */
    @Override
    public void lockReleaseNotification(ResourceLockBean bean, String threadName, String lockArgs, int lockId) throws RemoteException, RMConnectivityException, RMLockNotFoundException,
        RMSuspendedException, RMThreadNotFoundException, SQLException {
        resMgr.lockReleaseNotification(bean, threadName, lockArgs, lockId);
    }


    @Override
    public boolean changePriority(long jobId, int newPriority) throws RemoteException, SQLException {
        return resMgr.changePriority(jobId, newPriority);
    }


    /**
     * Returns the kernel's int result as it is.
     */
    @Override
    public int killJob(long jobId) throws RemoteException {
        return resMgr.killJob(jobId);
    }


    /**
     * The pool methods from here on forward to ResMgr with the same argument and let its pooling
     * exceptions reach the caller.
     */
    @Override
    public void createPool(PoolConfigurationDescriptor poolDesc) throws PoolRunningException, PoolAlreadyCreatedException, PoolingException, RMConnectivityException {
        resMgr.createPool(poolDesc);
    }


    @Override
    public void deletePool(PoolID poolId) throws PoolRunningException, PoolNotCreatedException, PoolingException, RMConnectivityException {
        resMgr.deletePool(poolId);
    }


    @Override
    public void enablePool(PoolID poolId) throws PoolNotCreatedException, PoolingException, RMConnectivityException {
        resMgr.enablePool(poolId);
    }


    @Override
    public void disablePool(PoolID poolId) throws PoolNotCreatedException, PoolingException, RMConnectivityException {
        resMgr.disablePool(poolId);
    }


    @Override
    public List<PoolInstanceInfo> getRunningPoolsInfo(List<PoolID> pools) {
        return resMgr.getRunningPoolsInfo(pools);
    }


    @Override
    public void setPoolConfiguration(PoolConfigurationDescriptor configuration) throws PoolIllegalConfigurationChangeException, PoolInvalidConfigurationException, PoolNotFoundException {
        resMgr.setPoolConfiguration(configuration);
    }


    @Override
    public void killPool(PoolID poolId) throws RemoteObjectException, PoolNotFoundException {
        resMgr.killPool(poolId);
    }


    /**
     * Maps to ResMgr.register, not a method named registerPool.
     */
    @Override
    public void registerPool(PoolConfigurationDescriptor configuration) throws RemoteObjectException, PoolInvalidConfigurationException, RMConnectivityException, PoolingException {
        resMgr.register(configuration);
    }


    @Override
    public void resumePool(PoolID poolId, String reason) throws PoolClosedException, PoolNotFoundException {
        resMgr.resumePool(poolId, reason);
    }


    @Override
    public void stopPool(PoolID poolId) throws RemoteObjectException, PoolNotFoundException {
        resMgr.stopPool(poolId);
    }


    @Override
    public void suspendPool(PoolID poolId, String reason) throws PoolClosedException, PoolNotFoundException {
        resMgr.suspendPool(poolId, reason);
    }


    /**
     * Maps to ResMgr.unregister.
     */
    @Override
    public void unregisterPool(PoolID poolId) throws PoolRunningException, PoolNotFoundException, RMConnectivityException, PoolingException {
        resMgr.unregister(poolId);
    }


    @Override
    public void updatePool(PoolConfigurationDescriptor poolDesc) throws PoolNotCreatedException, PoolingException, RMConnectivityException {
        resMgr.updatePool(poolDesc);
    }


    /**
     * timeout and maxItems are forwarded unchanged, so their units and limits are whatever
     * ResMgr.getLogSearchItems applies.
     */
    @Override
    public List<LogQueueEntry> getLogSearchItems(long timeout, long maxItems) {
        return resMgr.getLogSearchItems(timeout, maxItems);
    }
}
