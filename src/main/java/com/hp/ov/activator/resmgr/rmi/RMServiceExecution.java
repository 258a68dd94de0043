/*
 * Declares the remote task-execution calls, and because it extends java.rmi.Remote each method
 * must declare RemoteException.
 */
package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.XidSerial;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.RemoteObjectException;

import java.rmi.RemoteException;

public interface RMServiceExecution extends java.rmi.Remote {

	public ActivationResult executeAtomicTask(XidSerial xidSerial,
			String taskName, String[] args, boolean ignoreLockArg, String jobId, String wfName, String priority, String serviceId, String wfoId, String wfType, String wfState)
			throws RemoteException;

	/**
	 * Has no transaction id, so the implementation builds its own transaction from jobId, which
	 * must parse as an int.
	 */
	public ActivationResult executeAtomicTask(String taskName, String[] args, boolean ignoreLockArg, String jobId, String wfName, String priority, String serviceId, String wfoId, String wfType, String wfState)
	throws RemoteException;

	/**
	 * The caller picks taskType, and RemoteObjectException may also be thrown.
	 */
	public ActivationResult delegateAtomicTask(int taskType, String taskName,
			String[] args, boolean ignoreLockArg, String jobId, String wfName, String priority, String serviceId, String wfoId, String wfType, String wfState)
			throws RemoteException, RemoteObjectException;

}
