/*
 * Mutable, serializable record of one atomic service call: its status, major and minor codes,
 * service name with parameters, a done flag and state maps. toString and getPrintableFormat build
 * their text through AtomicServices.
 */
package com.hp.ov.activator.resmgr;

import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.HashMap;

public class OperationDescriptor implements Serializable  {

	// The status
	public int status;

	// Status codes
	public int majorCode = 0;
	public int minorCode = 0;

	// Atomic service type and parameters used
	public String atomicServiceName;
	public String[] params;

	// Whether done was requested
	public boolean doneRequested;

	// State map of the atomic service
	public HashMap stateMap = null;

	/**
	 * Because it is transient, this map is not serialized and is null after deserialization.
	 */
	public transient HashMap transientStateMap = null;

	public OperationDescriptor(int status, String serviceName, String[] params) {
		this.status = status;
		this.atomicServiceName = serviceName;
		this.params = params;
		this.doneRequested = false;
	}

	/**
	 * The copy keeps status, name and codes and shares the same params array. doneRequested resets
	 * to false and both state maps start out null.
	 */
	public OperationDescriptor track() {
		OperationDescriptor tracked = 
			new OperationDescriptor(status,atomicServiceName,params);
		tracked.setCodes(majorCode, minorCode);

		return tracked;
	}

	public void setCodes(int majorCode, int minorCode) {
		this.majorCode = majorCode;
		this.minorCode = minorCode;
	}

	/**
	 * The text passed for message 40 ends with a newline, which separates the task lines in
	 * TrackDescriptor's report.
	 */
	public String toString() {
		return MessageFormat.format(MsgHandler.getString("40","{0} is in state {1}\n"), 
				(AtomicServices.AS2String(atomicServiceName, params)),
				AtomicServices.statusToString(status) );
	}

	public String getPrintableFormat() {
		return (AtomicServices.AS2String(atomicServiceName, params));
	}
}
