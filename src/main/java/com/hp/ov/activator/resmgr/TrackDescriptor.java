/*
 * Serializable snapshot of a tracked transaction: its XID, state, job and workflow identifiers,
 * start time, host and the atomic operations it ran. All fields are public and are set by the
 * constructor. toString turns them into a report framed by dash lines, with one labelled line per
 * field, followed by a numbered list of operations.
 */
package com.hp.ov.activator.resmgr;

import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Date;

public class TrackDescriptor implements Serializable {
	public XidSerial xidSer;
	public int state;
	public OperationDescriptor[] opDes;
	public long uid;
	public String jobId;
	public String workflowName;
	public Date startTime;
	public long transactionSeqId;
	public String hostName;
	public String serviceId;
	public String workflowOrderId;
	public String workflowType;
	public String workflowState;

	/**
	 * The parameter order differs from the field order: hostName comes before transactionSeqId, so
	 * callers must follow this signature and not the field list.
	 */
	public TrackDescriptor(XidSerial xidSer, int state, OperationDescriptor[] opDes, long uid, String jobId, String workflowName, Date startTime, String hostName, long transactionSeqId, String serviceId, String workflowOrderId, String workflowType, String workflowState) {
		this.state = state;
		this.xidSer = xidSer;
		this.opDes = opDes;
		this.uid = uid;
		this.jobId = jobId;
		this.workflowName = workflowName;
		this.startTime = startTime;
		this.hostName = hostName;
		this.transactionSeqId = transactionSeqId;
		this.serviceId = serviceId;
		this.workflowOrderId = workflowOrderId;
		this.workflowType = workflowType;
		this.workflowState = workflowState;
	}

	public String toString() {
		String str = "";

		str += "----------------\n";
		// xidSer is used without a null check and must not be null. Other fields may be null, and
		// MessageFormat prints them as "null".
		str += (MessageFormat.format(MsgHandler.getString("66","XID: {0}\n"), new Object[] { xidSer.toString() }));
		str += (MessageFormat.format(MsgHandler.getString("130","JOBID: {0}\n"), new Object[] { jobId }));
		str += (MessageFormat.format(MsgHandler.getString("131","WORKFLOW: {0}\n"), new Object[] { workflowName }));
		// MessageFormat formats the boxed Long with the locale's number format, so 1234567 can
		// appear as "1,234,567" in an English locale.
		str += (MessageFormat.format(MsgHandler.getString("132","GLOBAL TRANSACTION ID: {0}\n"), new Object[] { new Long(transactionSeqId) }));
		str += (MessageFormat.format(MsgHandler.getString("133","HOSTNAME: {0}\n"), new Object[] { hostName }));
		str += (MessageFormat.format(MsgHandler.getString("67","STATE: {0}\n"), new Object[] { XIDStates.stateToString(state) }));
		str += (MessageFormat.format(MsgHandler.getString("484","SERVICE ID: {0}\n"), new Object[] { serviceId }));
		str += (MessageFormat.format(MsgHandler.getString("485","ORDER ID: {0}\n"), new Object[] { workflowOrderId }));
		str += (MessageFormat.format(MsgHandler.getString("486","TYPE: {0}\n"), new Object[] { workflowType }));
        	// This line reuses message 67, so the raw workflowState gets the same label as the
        	// transaction state above it, which XIDStates turned into a name.
        	str += (MessageFormat.format(MsgHandler.getString("67","STATE: {0}\n"), new Object[] { workflowState }));

		str += (MsgHandler.getString("68","Atomic Tasks:\n"));
        	// A null task array prints only the heading, but each entry in a non-null array must
        	// be non-null. Numbering starts at one, so opDes[0] shows as #1. No newline is added
        	// here; the line breaks come from OperationDescriptor.toString.
        	if (opDes != null) {
			for (int i=0; i< opDes.length; i++) {
				str += (MessageFormat.format(MsgHandler.getString("69","\t Atomic Task #{0}: {1}"), new Object[] { new Integer(i+1), opDes[i].toString()}));
			}
		}
    	str += "----------------\n";

		return str;
    }
}
