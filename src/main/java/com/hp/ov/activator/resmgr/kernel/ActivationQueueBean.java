package com.hp.ov.activator.resmgr.kernel;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable holder for one activation queue entry. String fields start as "" rather than null.
 * Numeric fields start at 0, except lockStatus and transactionState, which start at -1.
 */
public class ActivationQueueBean implements Serializable
{

	/**
	 * Fixed serialVersionUID; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = -7627503007968544307L;
	private String jobId = "";
	private String workflow_name = "";
	private long transactionId = 0;
	private Date activationStartTime = null;
	private int priority = 0;
	private int lockStatus = -1; // -1 means not under lock acquiring yet
	/**
	 * Derived from lockStatus and kept in step only by setLockStatus; it has no setter of its own.
	 * The initial "" matches the initial lockStatus of -1.
	 */
	private String lockStatusAsString = "";
	private String atomicTask = "";
	private String lockParams = "";
	private String hostName = "";
	private int transactionState = -1;
	private String notificationOwner = "";
	private long transactionSequence = 0;
	private String serviceId = "";
	private String workflowOrderId = "";
	private String workflowType = "";
	private String workflowState = "";
	
	private boolean ignoreLockArg = false; 
	

	/**
	 * @return jobId
	 */
	public String getJobId()
	{
		return jobId;
	}

	/**
	 * Sets the jobId.
	 * @param jobId The jobId to set
	 */
	public void setJobId(String jobId)
	{
		this.jobId = jobId;
	}

	/**
	 * @return workflow_name
	 */
	public String getWorkflow_name()
	{
		return workflow_name;
	}

	/**
	 * Sets the workflow_name.
	 * @param workflow_name The workflow_name to set
	 */
	public void setWorkflow_name(String workflow_name)
	{
		this.workflow_name = workflow_name;
	}

	/**
	 * @return transactionId
	 */
	public long getTransactionId()
	{
		return transactionId;
	}

	/**
	 * Sets the transactionId.
	 * @param transactionId The transactionId to set
	 */
	public void setTransactionId(long transactionId)
	{
		this.transactionId = transactionId;
	}

	/**
	 * @return activationStartTime
	 */
	public Date getActivationStartTime()
	{
		return activationStartTime;
	}

	/**
	 * Sets the activationStartTime.
	 * @param activationStartTime The activationStartTime to set
	 */
	public void setActivationStartTime(Date activationStartTime)
	{
		this.activationStartTime = activationStartTime;
	}

	/**
	 * @return priority
	 */
	public int getPriority()
	{
		return priority;
	}

	/**
	 * Sets the priority.
	 * @param priority The priority to set
	 */
	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	/**
	 * @return lockStatus
	 */
	public int getLockStatus()
	{
		return lockStatus;
	}

	/**
	 * Sets the lockStatus.
	 * @param lockStatus The lockStatus to set
	 */
	public void setLockStatus(int lockStatus)
	{
		// The text form is recomputed here on every change. -1 gives "", ResourceLockBean.WAITING
		// gives "Waiting", and every other value, unknown ones included, gives "Acquired".
		this.lockStatus = lockStatus;
		if (lockStatus == -1) {
			lockStatusAsString = "";
		}
		else {
			lockStatusAsString = (this.lockStatus == ResourceLockBean.WAITING ? "Waiting" : "Acquired");
		}
	}

	/**
	 * @return atomicTask
	 */
	public String getAtomicTask()
	{
		return atomicTask;
	}

	/**
	 * Sets the atomicTask.
	 * @param atomicTask The atomicTask to set
	 */
	public void setAtomicTask(String atomicTask)
	{
		this.atomicTask = atomicTask;
	}

	/**
	 * @return lockParams
	 */
	public String getLockParams()
	{
		return lockParams;
	}

	/**
	 * Sets the lockParams.
	 * @param lockParams The lockParams to set
	 */
	public void setLockParams(String lockParams)
	{
		this.lockParams = lockParams;
	}

	/**
	 * @return hostName
	 */
	public String getHostName()
	{
		return hostName;
	}

	/**
	 * Sets the hostName.
	 * @param hostName The hostName to set
	 */
	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	/**
	 * @return transactionState
	 */
	public int getTransactionState()
	{
		return transactionState;
	}

	/**
	 * Sets the transactionState.
	 * @param transactionState The transactionState to set
	 */
	public void setTransactionState(int transactionState)
	{
		this.transactionState = transactionState;
	}

	/**
	 * @return notificationOwner
	 */
	public String getNotificationOwner()
	{
		return notificationOwner;
	}

	/**
	 * Sets the notificationOwner.
	 * @param notificationOwner The notificationOwner to set
	 */
	public void setNotificationOwner(String notificationOwner)
	{
		this.notificationOwner = notificationOwner;
	}

	/**
	 * @return transactionSequence
	 */
	public long getTransactionSequence()
	{
		return transactionSequence;
	}

	/**
	 * Sets the transactionSequence.
	 * @param transactionSequence The transactionSequence to set
	 */
	public void setTransactionSequence(long transactionSequence)
	{
		this.transactionSequence = transactionSequence;
	}

	/**
	 * @return serviceId
	 */
	public String getServiceId()
	{
		return serviceId;
	}

	/**
	 * Sets the serviceId.
	 * @param serviceId The serviceId to set
	 */
	public void setServiceId(String serviceId)
	{
		this.serviceId = serviceId;
	}

	/**
	 * @return workflowOrderId
	 */
	public String getWorkflowOrderId()
	{
		return workflowOrderId;
	}

	/**
	 * Sets the workflowOrderId.
	 * @param workflowOrderId The workflowOrderId to set
	 */
	public void setWorkflowOrderId(String workflowOrderId)
	{
		this.workflowOrderId = workflowOrderId;
	}

	/**
	 * @return workflowType
	 */
	public String getWorkflowType()
	{
		return workflowType;
	}

	/**
	 * Sets the workflowType.
	 * @param workflowType The workflowType to set
	 */
	public void setWorkflowType(String workflowType)
	{
		this.workflowType = workflowType;
	}

	/**
	 * @return workflowState
	 */
	public String getWorkflowState()
	{
		return workflowState;
	}

	/**
	 * Sets the workflowState.
	 * @param workflowState The workflowState to set
	 */
	public void setWorkflowState(String workflowState)
	{
		this.workflowState = workflowState;
	}

	public boolean getIgnoreLockArg () {
		return ignoreLockArg;
	}
	
	public void setIgnoreLockArg (boolean ignoreLockArg) {
		this.ignoreLockArg = ignoreLockArg;
	}

	/**
	 * @return lockStatusAsString
	 */
	public String getLockStatusAsString()
	{
		// Read-only view derived from lockStatus; see setLockStatus for the mapping.
		return lockStatusAsString;
	}

}
