package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.AtomicServices;
import com.hp.ov.activator.resmgr.ConcreteActivationResult;
import com.hp.ov.activator.resmgr.ConcreteImmutableExecutionDescriptor;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.ConcreteUID;
import com.hp.ov.activator.resmgr.OperationDescriptor;
import com.hp.ov.activator.resmgr.TrackDescriptor;
import com.hp.ov.activator.resmgr.XIDStates;
import com.hp.ov.activator.resmgr.XidSerial;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.exception.RMDiscardException;
import com.hp.ov.activator.resmgr.par.AtomicTaskStateSaver;
import com.hp.ov.activator.resmgr.par.DoneRequestor;
import com.hp.ov.activator.resmgr.par.StateSavingConstants;
import com.hp.ov.activator.resmgr.par.TransactionStateSaver;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Represents the information that is one activation.
 * <p>
 * Note, that in XA parlance, the XID is the object that is passed between the workflow
 * engine (RM proxy client) and the transaction manager or resource manager.  However,
 * for the RM, the concept of a activation is an additional important aspect of an
 * XID, therefore the activation properties are stored with the XID.
 */
public class XID implements Serializable, Comparable, AtomicTaskStateSaver, TransactionStateSaver, DoneRequestor{
	
	//The serialized String representation of the activation.
	private String xidSerStr;
	
	// The state of the activation.
	private int state;

	// The TaskStore associated.
	private TaskStore ts;	

	// Map to save the state of a transaction.
	private HashMap stateMap = null;

	// Map to save transient transaction state.
	private transient HashMap transientStateMap = null;
	
	// The activation id.
	private long uid;
	
	// Activation properties.
	private String jobId;
	private Date startTime;
	private String workflowName;
	private String priority;
	
	//The flag that indicates if we need to ignore locking arguments.
	private boolean ignoreLockArg = false;
	
	// ResMgr that is instantiating the XID.
	private transient ResMgr resMgr;

	// Handle to the Logger class, for debug and error log output.
	private transient Logger log;
	
	// Whether the transaction is persisted for the first time.
	private boolean isFirstTimePersistence = true;

	// Host name.
	private String hostName;
	
	// Activation sequence.
	private long transactionSequence;

	// Name of the atomic task that was stored last.
	private String currentAtomicTaskName;
	
	// Workflow attributes.
	private String serviceId;
	private String workflowOrderId;
	private String workflowType;
	private String workflowState;
	
	// Whether the activation is redirected.
	private boolean redirected = false;

	/**
	 * The constructor.
	 */
	public XID(XidSerial ser, ResMgr rm, Logger log, long id) {
		// A new activation starts in NOTX with "-1" placeholders for jobId and priority. It keeps
		// them until executeAtomicTask receives numeric values.
		this.state = XIDStates.NOTX;
		this.xidSerStr = ser.toString();
		this.uid = id;
		this.ts = new TaskStore(log, ser);
		this.resMgr = rm;
		this.log = log;
		this.jobId = "-1";
		this.workflowName = "";
		this.priority = "-1";
		this.serviceId = "";
		this.workflowOrderId = "";
		this.workflowType = "";
		this.workflowState = "";
		this.startTime = new Date();
	}

	/**
	 * Resets the ResMgr and Logger objects to their correct values coming from Recovery
	 */
	public void reset(ResMgr rm, Logger log) {
		// resMgr and log are transient and absent after deserialization, so recovered XIDs must
		// pass through here before use.
		this.resMgr = rm;
		this.log = log;
		this.ts.setLogger(log);
	}

	/**
	 * Gets the uid.
	 */
	public long getUid() {
		return uid;
	}

	/**
	 * Gets the XidSerial.
	 */
	public XidSerial getXidSer() {
		return ts.getXidSer();
	}

	/**
	 * Gets current state of the activation.
	 */
	public int getState() {
		return state;
	}

	/**
	 * Gets the job Id.
	 */
	public String getJobId() {
		return this.jobId;
	}

	/**
	 * Gets the workflow name.
	 */
	public String getWorkflowName() {
		return this.workflowName;
	}

	/**
	 * Gets the priority.
	 */
	public String getPriority() {
		return this.priority;
	}

	/**
	 * Sets the priority.
	 */
	public void setPriority(String priority) {
		this.priority = priority;
	}

	/**
	 * Gets the service ID.
	 */
	public String getServiceId() {
		return this.serviceId;
	}

	/**
	 * Sets the service ID.
	 */
	public void setServiceId(String sid) {
		this.serviceId = sid;
	}

	/**
	 * Gets the order id.
	 */
	public String getWorkflowOrderId() {
		return this.workflowOrderId;
	}

	/**
	 * Sets the order id.
	 */
	public void setWorkflowOrderId(String oid) {
		this.workflowOrderId= oid;
	}

	/**
	 * Gets the workflow type.
	 */
	public String getWorkflowType() {
		return this.workflowType;
	}

	/**
	 * Sets the workflow type.
	 */
	public void setWorkflowType(String type) {
		this.workflowType= type;
	}

	/**
	 * Gets the workflow state.
	 */
	public String getWorkflowState() {
		return this.workflowState;
	}

	/**
	 * Sets the workflow state.
	 */
	public void setWorkflowState(String ws) {
		this.workflowState = ws;
	}

	/**
	 * Sets the host name on which the operation is being performed.
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * Sets the ignoreLock argument.
	 */
	public void setIgnoreLockArg(boolean flag) {
		
		this.ignoreLockArg = flag;
	}

	/**
	 * Gets the ignoreLock argument.
	 */
	public boolean getIgnoreLockArg() {
		
		return ignoreLockArg;
	}

	public boolean isRedirected() {
		return redirected;
	}

	public void setRedirected(boolean redirected) {
		this.redirected = redirected;
	}

	// -------------------------------------------------------------

	// XATransactionManager Methods.
	// These are the methods the RMProxy will use to "run" the activation.

	// -------------------------------------------------------------

	/**
	 * Starts a new activation or resumes an idle one.
	 */
	public void XAstart(int flags) throws XAException {
		switch (state) {

			case XIDStates.NOTX:
				// A new activation only accepts TMNOFLAGS; join and resume apply only to IDLE.
				if (flags != XAResource.TMNOFLAGS) {
					logError("XID.XAstart", null, MessageFormat.format(
							MsgHandler.getString("294",
									"XAstart called on new XID with flags {0} when flags should have been XAResource.TMNOFLAGS, throwing XAException.XAER_PROTO"),
							Integer.toHexString(flags)));
					throw new XAException(XAException.XAER_PROTO);
				}
				//the new activation gets ready for work
				state = XIDStates.ACTIVE;
				break;

			case XIDStates.IDLE:
				if (flags != XAResource.TMJOIN && flags != XAResource.TMRESUME) {
					logError("XID.XAstart",
							null, MessageFormat.format(
							MsgHandler.getString("295",
									"XAstart called on existing XID with flags {0} when flags should have been XAResource.TMJOIN or XAResource.TMRESUME, throwing XAException.XAER_PROTO"),
							Integer.toHexString(flags)));
					throw new XAException(XAException.XAER_PROTO);
				}
				try {
					// Resuming an idle activation is persisted. The NOTX case above only sets the
					// state in memory.
					changeState(XIDStates.ACTIVE, false);
				} catch (SQLException sqle) {
					logError("XID.XAstart", null, sqle.getMessage());
					throw new XAException(sqle.getMessage());
				} catch (RMDiscardException rme) {
					logError("XID.XAstart", null, rme.getMessage());
					throw new XAException(rme.getMessage());
				} catch (RMConnectivityException rme) {
				}
				break;

			default :
				logError("XID.XAstart", null, MessageFormat.format(
						MsgHandler.getString("296",
								"XAstart called with unexpected flags {0}, throwing XAException.XAER_PROTO"),
						Integer.toHexString(flags)));
				throw new XAException(XAException.XAER_PROTO);
		}
	}

	/**
	 * End an activation and put it in the idle state.
	 */
	public void XAend(int flags) throws XAException {
		
		if (state != XIDStates.ACTIVE) {
			logError("XID.XAend",
					null, MessageFormat.format(
					MsgHandler.getString("297",
							"XAend called from state {0} - only valid state to receive XAend from is {1}, throwing XAException.XAER_PROTO"),
					XIDStates.stateToString(state), XIDStates.stateToString(XIDStates.ACTIVE)));
			throw new XAException(XAException.XAER_PROTO);
		}
		try {
			changeState(XIDStates.IDLE, false);
		} catch (SQLException sqle) {
			logError("XID.XAend", null, sqle.getMessage());
			throw new XAException(sqle.getMessage());
		} catch (RMDiscardException rme) {
			logError("XID.XAend", null, rme.getMessage());
			throw new XAException(rme.getMessage());
		} catch (RMConnectivityException rme) {
		}
	}

	/**
	 * Commit the activation.
	 */
	public void XAcommit(boolean onePhase) throws XAException {
		
		// One-phase commit goes straight from IDLE. Two-phase commit requires a prior XAprepare.
		if (onePhase && state != XIDStates.IDLE) {
			logError("XID.XAcommit", null, MessageFormat.format(
					MsgHandler.getString("298",
							"onePhase set to true but state not {0}, throwing XAException.XAER_PROTO"),
					XIDStates.stateToString(XIDStates.IDLE)));
			throw new XAException(XAException.XAER_PROTO);
		}
		if (!onePhase && state != XIDStates.PREPARED) {
			logError("XID.XAcommit", null, MessageFormat.format(
					MsgHandler.getString("299",
							"onePhase set to false but state not {0}, throwing XAException.XAER_PROTO"),
					XIDStates.stateToString(XIDStates.PREPARED)));
			throw new XAException(XAException.XAER_PROTO);
		}
		try {
			doCommit(false);
			
			// doCommit only returns normally after setting COMMITTED. An exception skips removal
			// and leaves the persisted COMMITTING record for recover().
			if (state == XIDStates.COMMITTED) {
				removeFromRM(false);
			}
		} catch (SQLException sqle) {
			logError("XID.XAcommit", null, sqle.getMessage());
			throw new XAException(sqle.getMessage());
		} catch (RMDiscardException rme) {
			logError("XID.XAcommit", null, rme.getMessage());
			throw new XAException(rme.getMessage());
		} catch (RMConnectivityException rme) {
		}
	}

	/** 
	 * Do the commit operation. 
	 */
	private void doCommit(boolean retryOnConnException) throws SQLException,
			RMDiscardException, RMConnectivityException {
		
		logInfo("XID.doCommit", xidSerStr, MsgHandler.getString("300", "doCommit called"));
		
		// Iterate the tasks from the first to the last one.
		OperationDescriptor od;
		// The cursor is positioned before COMMITTING is persisted, and DONE runs first to last.
		// The persisted COMMITTING state lets recover() rerun this loop after a crash part way
		// through.
		ts.setFirstTask();

		// Set the commit state.
		changeState(XIDStates.COMMITTING, retryOnConnException);
				
		while ((od = ts.getNextTask()) != null) {

			if (od.status == AtomicServices.DO_COMPLETE) {

				// Call DONE only if the client requested it. Else set the status.
				if (!ts.getAtomicTaskDoneRequested()) {
					
					// The status change is held in memory only. Unlike the DONE_ACTIVE branch, no
					// save follows.
					ts.updateCurrentAtomicTaskState(AtomicServices.DONE_COMPLETE);
					
				} else {
					
					if (Mode.executeDONE(od.atomicServiceName, od.params, resMgr, this).majorCode == ExecutionDescriptor.ERROR) {
						logError("XID.doCommit", xidSerStr, MessageFormat.format(
								MsgHandler.getString("301",
										"atomic task {0} got error while executing DONE.  Unknown whether that operation completed"),
								AtomicServices.AS2String(od.atomicServiceName, od.params)));
					}
				}
				
			} else if (od.status == AtomicServices.DONE_ACTIVE) {
				
				logError("XID.doCommit", xidSerStr, MessageFormat.format(
						MsgHandler.getString("302",
								"atomic task {0} was interrupted during DONE.  Unknown whether that operation completed"),
						AtomicServices.AS2String(od.atomicServiceName, od.params)));
				//be sure not to lose any log info
				log.flush();
				// A DONE_ACTIVE task found here was interrupted in an earlier run. Marking it
				// DONE_INTERRUPTED and saving keeps later commit passes from reporting it again.
				// The log is flushed before the save so the error survives a crash during the
				// save.
				ts.updateCurrentAtomicTaskState(AtomicServices.DONE_INTERRUPTED);
				save(retryOnConnException);
				
			} else if (od.status == AtomicServices.DONE_COMPLETE 
					|| od.status == AtomicServices.DONE_INTERRUPTED) {
				// Nothing left to do for these states.
			} else {
				logError("XID.doCommit", xidSerStr, 
						MessageFormat.format(MsgHandler.getString("303",
								"unexepected state {0} for task {1} will not attempt DONE"),
								AtomicServices.statusToString(od.status),
								AtomicServices.AS2String(od.atomicServiceName, od.params)));
			}
		}
		logInfo("XID.doCommit", xidSerStr, MsgHandler.getString("304","commit complete"));
		// COMMITTED is set in memory only and never saved by this method. Callers remove the
		// record right after it.
		state = XIDStates.COMMITTED;
	}

	/** 
	 * Perform I/O and throw appropriate exceptions if something goes wrong. 
	 */
	private void save(boolean retryOnConnException) 
		throws SQLException, RMDiscardException, RMConnectivityException {

		// Recover.save persists the whole XID. A connectivity failure always suspends the resource
		// manager. With retryOnConnException true (recovery) it is rethrown so the caller can
		// retry. Otherwise the thread is discarded through RMDiscardException if suspendThread
		// agrees, and if it does not, the method returns as though the save had worked.
		try {
			Recover.save(this);

		} catch (RMConnectivityException e) {

			// Suspend the resource manager.
			resMgr.suspend(false);

			if (retryOnConnException) {
				throw e;

			} else {
				final String threadName = Thread.currentThread().getName();

				// Suspend this thread (discard) and only throw exception.
				if (resMgr.suspendThread(threadName)) {
					final String msg = MessageFormat.format(MsgHandler
							.getString("305", "Discarding thread {0}"),
							threadName);
					throw new RMDiscardException(msg);
				}
			}
		}
	}

	/** 
	 * Do the rollback operation. 
	 */
	private void doRollback(boolean retryOnConnException) throws SQLException,
			RMDiscardException, RMConnectivityException {
		
		logInfo("XID.doRollback", xidSerStr, MsgHandler.getString("306","doRollback called"));
		
		// Iterate the tasks from the last to the first one.
		OperationDescriptor od;
		// Undo runs last to first, the reverse of execution order.
		ts.setLastTask();

		changeState(XIDStates.ROLLING_BACK, retryOnConnException);
		
		while ((od = ts.getPrevTask()) != null) {

			if (od.status == AtomicServices.DO_COMPLETE) {

				// UNDO is attempted only for a DO that completed with OK. A DO that completed with
				// an error is skipped.
				if (od.majorCode == ExecutionDescriptor.OK) {
					
					logDebug2("XID.doRollback", xidSerStr, MsgHandler.getString("307","Calling executeUNDO"));
					
					if (Mode.executeUNDO(od.atomicServiceName, od.params, resMgr, this).majorCode == ExecutionDescriptor.ERROR) {
						logError("XID.doRollback", xidSerStr, MessageFormat.format(
								MsgHandler.getString("308",
										"atomic task {0} got error while executing UNDO.  Unknown whether that operation completed"),
								AtomicServices.AS2String(od.atomicServiceName, od.params)));
					}
				} 

				// No undo attempt will be made for this operation if the majorCode
				// indicates an error while executing the operation.

			} else if (od.status == AtomicServices.DO_ACTIVE) {
				
				// It is unknown whether the do of this task has executed, so no
				// undo is tried; this state needs to be persisted.
				
				logError("XID.doRollback", xidSerStr, MessageFormat.format(
						MsgHandler.getString("309",
								"won''t try undo of {0}, in state {1} because this task was interrupted while in DO_AND_CHECK"),
						AtomicServices.AS2String(od.atomicServiceName, od.params),
						AtomicServices.statusToString(od.status)));
				
				//be sure not to lose any log info
				log.flush();
				
				// Whether the DO ran is unknown, so no UNDO is tried. Saving DO_INTERRUPTED moves
				// the task into the terminal group below, so a later rollback pass skips it.
				ts.updateCurrentAtomicTaskState(AtomicServices.DO_INTERRUPTED);
				save(retryOnConnException);
				
			} else if (od.status == AtomicServices.UNDO_ACTIVE) {
				
				logError("XID.doRollback", xidSerStr, MessageFormat.format(
						MsgHandler.getString("310",
								"atomic task {0}was interrupted during UNDO_AND_CHECK.  Unknown whether that operation completed"),
						AtomicServices.AS2String(od.atomicServiceName, od.params)));
				
				//be sure not to lose any log info
				log.flush();
				
				ts.updateCurrentAtomicTaskState(AtomicServices.UNDO_INTERRUPTED);
				save(retryOnConnException);
				
			} else if (od.status == AtomicServices.UNDO_COMPLETE 
					|| od.status == AtomicServices.UNDO_INTERRUPTED
					|| od.status == AtomicServices.DO_INTERRUPTED) {
				// Nothing left to do for these states.
			}
			else {
				logError("XID.doRollback", xidSerStr, 
						MessageFormat.format(MsgHandler.getString("311",
								"unexepected state {0} for task {1} will not attempt UNDO"),
								AtomicServices.statusToString(od.status),
								AtomicServices.AS2String(od.atomicServiceName, od.params)));
			}
		}
		logInfo("XID.doRollback", xidSerStr, MsgHandler.getString("312","rollback complete"));
		// Like COMMITTED, ROLLED_BACK is not persisted here. The caller removes the record
		// instead.
		state = XIDStates.ROLLED_BACK;
	}

	/**
	 * Rollback an transaction.
	 */
	public void XArollback() throws XAException {
		
		// Rollback is allowed from IDLE or PREPARED, but not from ACTIVE. XAend must come first.
		if (state != XIDStates.IDLE && state != XIDStates.PREPARED) {
			logError("XID.XArollback", xidSerStr, MessageFormat.format(
					MsgHandler.getString("313",
							"XArollback called from state {0} instead of state {1} or state {2}, throwing XAException.XAER_PROTO"),
					XIDStates.stateToString(state), XIDStates.stateToString(XIDStates.IDLE), XIDStates.stateToString(XIDStates.PREPARED)));
			throw new XAException(XAException.XAER_PROTO);
		}
		try {
			
			doRollback(false);
			
			if (state == XIDStates.ROLLED_BACK) {
				removeFromRM(false);
			}
		} catch (SQLException sqle) {
			logError("XID.XArollback", null, sqle.getMessage());
			throw new XAException(sqle.getMessage());
		} catch (RMDiscardException rme) {
			logError("XID.XArollback", null, rme.getMessage());
			throw new XAException(rme.getMessage());
		} catch (RMConnectivityException rme) {
		}
	}

	/**
	 * Prepare the activation.
	 */
	public int XAprepare() throws XAException {
		
		if (state != XIDStates.IDLE) {
			logError("XID.XAprepare", xidSerStr, MessageFormat.format(
					MsgHandler.getString("314",
							"XAprepare called from state{0} instead of state {1}, throwing XAException.XAER_PROTO"),
					XIDStates.stateToString(state), XIDStates.stateToString(XIDStates.IDLE)));
			throw new XAException(XAException.XAER_PROTO);
		}
		try {
			// Prepare does no task work; it only persists PREPARED. The 0 returned below equals
			// XAResource.XA_OK.
			changeState(XIDStates.PREPARED, false);
		} catch (SQLException sqle) {
			logError("XID.XAprepare", null, sqle.getMessage());
			throw new XAException(sqle.getMessage());
		} catch (RMDiscardException rme) {
			logError("XID.XAprepare", null, rme.getMessage());
			throw new XAException(rme.getMessage());
		} catch (RMConnectivityException rme) {
		}
		return 0;
	}

	/**
	 * forget an XID
	 */
	public void XAforget() throws XAException {
		String method = "XID.XAforget";
		
		if (state != XIDStates.PREPARED) {
			logError(method, xidSerStr, MessageFormat.format(MsgHandler.getString("315","XAforget called from state {0} instead of state {1}, throwing XAException.XAER_PROTO"),XIDStates.stateToString(state), XIDStates.stateToString(XIDStates.PREPARED)));
			throw new XAException(XAException.XAER_PROTO);
		}
		try {
			// XAforget removes a PREPARED activation without running DONE or UNDO on any task.
			removeFromRM(false);
		} catch (SQLException sqle) {
			logError(method, null, sqle.getMessage());
			throw new XAException(sqle.getMessage());
		} catch (RMDiscardException rme) {
			logError(method, null, rme.getMessage());
			throw new XAException(rme.getMessage());
		} catch (RMConnectivityException rme) {
		}
	}

	/**
	 * Create an error execution result and sets its message field.
	 */
	private ActivationResult getActivationResult(String message, XID xid) {
		ConcreteImmutableExecutionDescriptor done = 
			new ConcreteImmutableExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.CONSISTENT, null, null, message);
		// The UID comes from the xid argument, not from this instance.
		ConcreteUID uid = new ConcreteUID(xid.getUid());
		return new ConcreteActivationResult(done, null, uid);
	}
	
	// -------------------------------------------------------------

	// Normal Methods

	// Methods that the resource manager will use during normal operation
	// to run the atomic tasks.

	// -------------------------------------------------------------

	/**
	 * This is the entry point for executing a DO(atomicTask).
	 * 
	 * @return ActivationResult The result of the operation.
	 */
	public ActivationResult executeAtomicTask(String name, String[] params, boolean ignoreLock, String jobId, 
			String workflowName, String priority, String sid, String oid, String type, String state) {
		
		// The activation must be in ACTIVE state. If not, then signal an error.
		if (this.state != XIDStates.ACTIVE) {
			// A call outside ACTIVE returns an error result instead of throwing, and leaves jobId,
			// priority and the workflow fields as they were.
			final String msg = MsgHandler.getString(
					"7",
					"cannot invoke an atomic task if not in ACTIVE state");
			logError("XID.executeAtomicTask", xidSerStr, msg);
			return getActivationResult(msg, this);
		}
		
		// Update the job Id if available in case.
		if (jobId != null) {
			try {
				// Check if job Id is a number.
				Integer.valueOf(jobId).intValue();
				// Only values that parse as an int are kept. "42" replaces the stored id, while
				// "abc" or "3000000000" (above Integer.MAX_VALUE) leave the previous one, even
				// though compareTo would accept the latter as a long.
				this.jobId = jobId;
				
			} catch(NumberFormatException nfe) {
				// Keep the previous value.
			}
		}
		
		// Update the workflow name if available.
		this.workflowName = workflowName;
		
		// Update the priority if available.
		if (priority != null) {
			try {
				// Check if priority is a number.
				Integer.valueOf(priority).intValue();
				// setPriority does not update the TaskStore, so this is the only path that keeps
				// both copies in step.
				this.priority = priority;
				ts.setPriority(priority);
					
			} catch(NumberFormatException nfe) {
				// Keep the previous value.
			}
		}
		
		// Update the following fields if available.
		this.serviceId = sid;		
		// This field, workflowName and the ones below are assigned unconditionally, so a null
		// argument replaces the stored value, including the empty-string defaults. The parameter
		// state is the workflow state; the XID state field is not touched here.
		this.workflowOrderId = oid;		
		this.workflowType = type;
		this.workflowState = state;
		this.ignoreLockArg = ignoreLock;

		return Mode.executeDO(name, params, resMgr, this);
	}

	/**
	 * Remove the given XID from the RM.
	 */
	private void removeFromRM(boolean retryOnConnException) throws SQLException, RMDiscardException, RMConnectivityException {
		
		String method = "XID.removeFromRM";
		
		// Display the details of the activation.
		final String msg = MessageFormat.format(MsgHandler.getString("316",
				"removing XID {0} from resource manager"), toString());
		logInfo(method, xidSerStr, msg);
		// Failures are handled as in save. removeXID below also runs when a connectivity failure
		// was swallowed because the thread was not discarded.
		try {
			Recover.remove(this);

		} catch (RMConnectivityException e) {

			// Suspend the resource manager.
			resMgr.suspend(false);

			if (retryOnConnException) {
				throw e;

			} else {
				final String tName = Thread.currentThread().getName();

				if (resMgr.suspendThread(tName)) {
					final String message = MessageFormat.format(MsgHandler
									.getString("317", " Discarding thread {0}"),
							tName);
					throw new RMDiscardException(message);
				}
			}
		}

		// Tell ResMgr to remove it from its list.
		resMgr.removeXID(this);
	}

	/**
	 * Change state of the activation.
	 */
	private void changeState(int newState, boolean retryOnConnException) throws SQLException,
			RMDiscardException, RMConnectivityException {
		// The in-memory state changes before the save, so it stays changed even when save throws.
		this.state = newState;
		logDebug("XID.changeState", xidSerStr, "XID state now " + XIDStates.stateToString(this.state));
		// Persist the new state.
		save(retryOnConnException);
	}

	/**
	 * This is used to update the taskStore.
	 * The parameter Connection object is passed to support
	 * recovering from transient connection failures.  We explicitly
	 * pass this connection so that it retains the transaction
	 * properties of the original connection.
	 */
	public void storeAtomicTask(String name, String[] params, int status, Connection connection) throws SQLException, RMConnectivityException {

		ts.store(name, params, status);
		setCurrentAtomicTaskName(name);
		
		// This uses the caller's connection and has no connectivity handling, so SQLException and
		// RMConnectivityException go straight to the caller.
		Recover.save(this, connection);
	}
	
	/**
   * This is used to update the state of an operation and then save the XID.
   * @param status The new state of the operation.
   */
	public int updateAtomicTaskState(int status) throws SQLException, RMDiscardException, RMConnectivityException {
		int prevStatus = ts.updateCurrentAtomicTaskState(status);
		// With retryOnConnException false, a connectivity failure becomes RMDiscardException or is
		// swallowed. The previous status is returned either way.
		save(false);
		
		return prevStatus;
	}
	
	/**
	 * This is used to synchronously update the state and to save the XID. 
	 * The parameter Connection object is passed to support
	 * recovering from transient connection failures.  We explicitly
	 * pass this connection so that it retains the transaction
	 * properties of the original connection.
	 */
	public int updateAtomicTaskState(int status, int majorCode, int minorCode, Connection connection) throws SQLException, RMConnectivityException {
		
		// Mark the new status of the current atomic task.
		int prevStatus = ts.updateCurrentAtomicTaskState(status, majorCode, minorCode);
		
		// Saved on the caller's connection. The status, majorCode and minorCode stay in the
		// TaskStore even if this save throws.
		Recover.save(this, connection);
		
		return prevStatus;
	}

	/** 
	 * Return a TrackDescriptor representing the current state of the transaction.
	 */
	public TrackDescriptor track() {
		
		// This is a snapshot of the current fields; later state changes do not update it.
		return new TrackDescriptor(ts.getXidSer(), state, ts.track(), uid, jobId, workflowName, startTime, hostName, transactionSequence, 
				serviceId, workflowOrderId, workflowType, workflowState);
	}

	public String toString() {
		return xidSerStr;
	}

	// -------------------------------------------------------------

	// Recovery Methods and State

	// -------------------------------------------------------------

	/**
	 * This method completes the recovery of this XID based on its state.
	 */
	public void recover() 
		throws SQLException, RMConnectivityException, RMDiscardException {
		
		// Print a message for the start of the recovery.
		logInfo("XID.recover", xidSerStr, MessageFormat.format(MsgHandler
				.getString("318", "called from state {0}"), XIDStates
						.stateToString(state)));
		
		// Decide the actual state of the transaction and complete it accordingly.
		switch (state) {
			// States with no outstanding work are removed. ACTIVE, IDLE and ROLLING_BACK are
			// rolled back, and COMMITTING is driven forward. PREPARED falls to default and stays
			// registered until the transaction manager decides. Recovery passes true, so
			// connectivity failures reach the caller instead of discarding the thread.
			case XIDStates.NOTX:
			case XIDStates.COMMITTED:
			case XIDStates.ROLLED_BACK:
				removeFromRM(true);
				break;
				
			case XIDStates.ACTIVE:
			case XIDStates.IDLE:
			case XIDStates.ROLLING_BACK:
				doRollback(true);
				
				// Only if rollback was successful - remove the transaction from Recovery.
				if (state == XIDStates.ROLLED_BACK)
					removeFromRM(true);
				break;
				
			case XIDStates.COMMITTING:
				doCommit(true);
				
				// Only if committing was successful - remove the transaction from Recovery.
				if (state == XIDStates.COMMITTED)
					removeFromRM(true);
				break;
				
			default:
		}
	}

	/** 
	 * Returns the Logger object.
	 */
	public Logger getLogger() {
		return log;
	}

	/**
	 * The following methods implement the various state saving callbacks
	 * for Atomic Tasks
	 */
	public Object saveAtomicTaskState(Object key, Object value, int scope) {
		return ts.saveAtomicTaskState(key, value, scope);
	}

	public Object getAtomicTaskState(Object key, int scope) {
		return ts.getAtomicTaskState(key, scope);
	}

	public boolean atomicTaskStateContainsKey(Object key, int scope) {
		return ts.atomicTaskStateContainsKey(key, scope);
	}

	public void setDoneRequested() {
		ts.setAtomicTaskDoneRequested();
	}

	/** 
	 * Transaction level context interfaces. Scope 0 is persistent, any other is transient.
	 */
	public Object saveTransactionState(Object key, Object value, int scope) {
		// PERSISTENT entries go into stateMap, which is serialized with the XID. Any other scope
		// goes into the transient map, which is lost when the XID is written and read back. Maps
		// are created on first put.
		if (scope == StateSavingConstants.PERSISTENT) {
			if (stateMap == null)
				stateMap = new HashMap();
			return stateMap.put(key, value);
		} else {
			if (transientStateMap == null)
				transientStateMap = new HashMap();
			return transientStateMap.put(key, value);
		}
	}

	public Object getTransactionState(Object key, int scope) {
		if (scope == StateSavingConstants.PERSISTENT) {
			// A map that was never created reads as empty.
			if (stateMap == null)
				return null;
			return stateMap.get(key);
		} else {
			if (transientStateMap == null)
				return null;

			return transientStateMap.get(key);
		}
	}

	public boolean transactionStateContainsKey(Object key, int scope) {
		if (scope == StateSavingConstants.PERSISTENT) {
			if (stateMap == null)
				return false;
			return stateMap.containsKey(key);
		} else {
			if (transientStateMap == null)
				return false;
			return transientStateMap.containsKey(key);
		}
	}

	/** 
	 * Compare the xid based on the job Id. 
	 */
	public int compareTo(Object obj) {

		XID tXid = (XID) obj;
		// When both ids parse as longs they compare numerically, so "9" sorts before "10".
		// Otherwise the comparison is by string, where "10" sorts before "9". A non-XID argument
		// throws ClassCastException, and a null jobId throws NullPointerException.
		if (Recover.isLong(jobId) && Recover.isLong(tXid.getJobId()))
			return Long.valueOf(jobId).compareTo(Long.valueOf(tXid.getJobId()));
		return jobId.compareTo(tXid.getJobId());
	}

	/**
	 * Method to write only to the appropriate log.
	 */
	private void log(int level, String method, String xid, String msg) {
		// Levels used below: 0 error, 1 warning, 2 info, 3 debug, 4 debug2.
		log.enqueue(level, 0, method, -1, xid, msg);
	}

	private void logInfo(String method, String xid, String msg) {
		log(2, method, xid, msg);
	}

	private void logWarning(String method, String xid, String msg) {
		log(1, method, xid, msg);
	}

	private void logDebug(String method, String xid, String msg) {
		log(3, method, xid, msg);
	}

	private void logDebug2(String method, String xid, String msg) {
		log(4, method, xid, msg);
	}

	private void logError(String method, String xid, String msg) {
		log(0, method, xid, msg);
	}

	/**
	 * Getter for the startTime attribute.
	 */
	public Date getStartTime() {
		return startTime;
	}

	/**
	 * Getter for the isFirstTimePersistence flag.
	 */
	public boolean isFirstTimePersistence() {
		return isFirstTimePersistence;
	}

	/**
	 * Setter for the isFirstTimePersistence flag.
	 */
	public void setFirstTimePersistence(boolean isFirstTimePersistence) {
		this.isFirstTimePersistence = isFirstTimePersistence;
	}

	/**
	 * Getter for the transactionSequence attribute.
	 */
	public long getTransactionSequence() {
		return transactionSequence;
	}

	/**
	 * Setter for the transactionSequence attribute.
	 */
	public void setTransactionSequence(long transactionSequence) {
		this.transactionSequence = transactionSequence;
	}

	/**
	 * Getter for the host name.
	 */
	public String getHostName() {
		return hostName;
	}

	public TaskStore getTaskStore() {
		return ts;
	}
	
	public void setTaskStore(TaskStore ts) {
		
		this.ts = ts;
	}

	/**
	 * To set the job Id.
	 */
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	/**
	 * To set the activation start time.
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	/**
	 * Getter for currentAtomicTaskName attribute.
	 */
	public String getCurrentAtomicTaskName() {
		return currentAtomicTaskName;
	}

	/**
	 * Setter for currentAtomicTaskName attribute.
	 */
	public void setCurrentAtomicTaskName(String currentAtomicTaskName) {
		this.currentAtomicTaskName = currentAtomicTaskName;
	}

	/**
	 * This method prints out the execution stack of this activation.
	 * 
	 * If includeAll is set to true, then all operations of each atomic task
	 * will be included in the stack.
	 * 
	 * If includeAll is set to false, only the last operation of each atomic
	 * task will be printed.
	 */
	public String printStack(boolean includeAll) {
		StringBuffer stack = new StringBuffer();
		stack.append("----------------\n");
		stack.append(MessageFormat.format(MsgHandler.getString("66","XID: {0}\n"), xidSerStr));
		stack.append(MessageFormat.format(MsgHandler.getString("130","JOBID: {0}\n"), jobId));
		stack.append(MessageFormat.format(MsgHandler.getString("131","WORKFLOW: {0}\n"), workflowName));
		stack.append(MessageFormat.format(MsgHandler.getString("363","TRANSACTION SEQUENCE: {0}\n"), Long.valueOf(transactionSequence)));
		stack.append(MessageFormat.format(MsgHandler.getString("364","TRANSACTION ID: {0}\n"), Long.valueOf(uid)));
		stack.append(MessageFormat.format(MsgHandler.getString("133","HOSTNAME: {0}\n"), hostName));
		stack.append(MessageFormat.format(MsgHandler.getString("487","TRANSACTION STATE: {0}\n"), XIDStates.stateToString(state)));
		stack.append(MessageFormat.format(MsgHandler.getString("484","SERVICE ID: {0}\n"), serviceId));
		stack.append(MessageFormat.format(MsgHandler.getString("485","ORDER ID: {0}\n"), workflowOrderId));
		stack.append(MessageFormat.format(MsgHandler.getString("486","TYPE: {0}\n"), workflowType));
		stack.append(MessageFormat.format(MsgHandler.getString("67","STATE: {0}\n"), workflowState));
		stack.append("----------------\n");
		
		HashMap tracker = ts.getStateTracker();
		
		// HashMap iteration order is unspecified, so atomic tasks are not listed in execution
		// order.
		for (Iterator it = tracker.keySet().iterator(); it.hasNext();) {
			String tskName = (String) it.next();
			Vector taskDetails = (Vector) tracker.get(tskName);
			// The last character of each tracker key is dropped before printing. An empty key
			// would throw here.
			stack.append(MessageFormat.format(MsgHandler.getString("365","ATOMIC TASK : {0}\n"), tskName.substring(0, tskName.length()-1)));
			
			// The else branch assumes each task history has at least one entry; an empty Vector
			// would throw.
			if (includeAll) {
				// Print the whole task history.
				for (int i = 0; i < taskDetails.size(); i++)
					stack.append(((OperationDescriptor)taskDetails.get(i)).track());
			}
			else {				
				// Print the last task history.
				stack.append(((OperationDescriptor)taskDetails.get(taskDetails.size()-1)).track());
			}
		}
		
		return stack.toString();
	}
}
