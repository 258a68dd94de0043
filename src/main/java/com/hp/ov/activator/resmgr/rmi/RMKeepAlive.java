/*
 * Declares the operations that can be called remotely over Java RMI: nodes coming up or down,
 * suspending, resuming and taking over work, checking the database connection, and discarding.
 * Every method may throw RemoteException.
 */
package com.hp.ov.activator.resmgr.rmi;

import java.rmi.RemoteException;

public interface RMKeepAlive extends java.rmi.Remote {

	void nodeUp(String upId) throws RemoteException;

	void nodeDown(String downId) throws RemoteException;

	void suspend(boolean allNodes) throws RemoteException;

	void waitTillAllThreadsAreCompleted() throws RemoteException;

	void resume(boolean allNodes, boolean isNodeTakeOver) throws RemoteException;

	void takeover(String suspendedNodeId) throws RemoteException;

	boolean checkDBConnection() throws RemoteException;

	boolean isSuspended() throws RemoteException;

	void discard() throws RemoteException;
	
}
