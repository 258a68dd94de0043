package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.resmgr.XidSerial;

import java.rmi.RemoteException;

import javax.transaction.xa.XAException;

/**
 * Transaction branch operations of a remote resource, modelled on
 * <code>XAResource</code> but using {@link XidSerial} identifiers. Every
 * method may throw <code>XAException</code> as well as
 * {@link RemoteException}.
 *
 * @see javax.transaction.xa.XAResource
 */
public interface XARemoteResource extends java.rmi.Remote {

    /**
     * Commit the work of a transaction branch.
     * @param xid the transaction identifier,
     * @param onePhase whether a one phase commit is requested.
     * @see javax.transaction.xa.XAResource#commit(javax.transaction.xa.Xid,boolean)
     * @throws javax.transaction.xa.XAException
     * @throws java.rmi.RemoteException
     */
    public void commit(XidSerial xid, boolean onePhase)
            throws XAException, RemoteException;

    /**
     * End the work performed on behalf of a transaction branch.
     * @param xid the transaction identifier,
     * @param flags the flags.
     * @throws javax.transaction.xa.XAException
     * @throws java.rmi.RemoteException
     * @see javax.transaction.xa.XAResource#end(javax.transaction.xa.Xid,int)
     */
    public void end(XidSerial xid, int flags)
            throws XAException, RemoteException;

    /**
     * Forget a transaction branch.
     * @param xid a transaction identifier.
     * @throws javax.transaction.xa.XAException
     * @throws java.rmi.RemoteException
     * @see javax.transaction.xa.XAResource#forget(javax.transaction.xa.Xid)
     */
    public void forget(XidSerial xid) throws XAException, RemoteException;

    /**
     * Prepare a transaction branch for commit.
     * @param xid a transaction identifier,
     * @return a code.
     * @throws javax.transaction.xa.XAException
     * @throws java.rmi.RemoteException
     * @see javax.transaction.xa.XAResource#prepare(javax.transaction.xa.Xid)
     */
    public int prepare(XidSerial xid) throws XAException, RemoteException;

    /**
     * Obtain a list of prepared transaction branches. The <code>flags</code>
     * parameter determines the scan mode.
     * @param flags the flags.
     * @return an array of recovered transaction identifiers.
     * @throws javax.transaction.xa.XAException
     * @throws java.rmi.RemoteException
     * @see javax.transaction.xa.XAResource#recover(int)
     */
    public XidSerial[] recover(int flags) throws XAException, RemoteException;

    /**
     * Rollback the work performed on behalf of a transaction branch.
     * @param xid a transaction identifier.
     * @throws javax.transaction.xa.XAException
     * @throws java.rmi.RemoteException
     * @see javax.transaction.xa.XAResource#rollback(javax.transaction.xa.Xid)
     */
    public void rollback(XidSerial xid) throws XAException, RemoteException;

    /**
     * Start work on behalf of a transaction branch specified in xid.
     * @param xid a transaction identifier.
     * @param flags the flags.
     * @throws javax.transaction.xa.XAException
     * @throws java.rmi.RemoteException
     * @see javax.transaction.xa.XAResource#start(javax.transaction.xa.Xid,int)
     */
    public void start(XidSerial xid, int flags)
            throws XAException, RemoteException;

}
