/*
 * Stores the three parts of an activation result as given and renders them as a header plus
 * tab-indented lines. The descriptor line is always written. The uploaded-data and UID lines each
 * start with a newline and appear only when non-null, so the text never ends in a newline. The
 * plain and the truncating toString differ only in how uploaded data is rendered.
 */
package com.hp.ov.activator.resmgr;

public class ConcreteActivationResult implements ActivationResult {
	
	private final ImmutableExecutionDescriptor immutableExecutionDescriptor;
	private final UploadedData uploadedData;
	private final UID uid;
	
	/**
	 * There are no null checks: a null descriptor is accepted here but makes both toString methods
	 * throw NullPointerException.
	 */
	public ConcreteActivationResult(ImmutableExecutionDescriptor immutableExecutionDescriptor,
			UploadedData uploadedData, UID uid) {
		this.immutableExecutionDescriptor = immutableExecutionDescriptor;
		this.uploadedData = uploadedData;
		this.uid = uid;
	}
	
	public ImmutableExecutionDescriptor getImmutableExecutionDescriptor() {
		return immutableExecutionDescriptor;
	}

	public UID getUID() {
		return uid;
	}
	
	public UploadedData getUploadedData() {
		return uploadedData;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("ActivationResult:\n");
		buf.append("\tExecutionDescriptor: ");
		buf.append(immutableExecutionDescriptor.toString());
		if (uploadedData != null) {
			buf.append("\n");
			buf.append("\tUploaded Data: ");
			buf.append(uploadedData.toString());
		}
		if (uid != null) {
			buf.append("\n");
			buf.append("\tUID: ");
			buf.append(uid.toString());
		}
		return buf.toString();
	}
	
	public String toString(int truncatedSize) {
		StringBuffer buf = new StringBuffer();
		buf.append("ActivationResult:\n");
		buf.append("\tExecutionDescriptor: ");
		buf.append(immutableExecutionDescriptor.toString());
		if (uploadedData != null) {
			buf.append("\n");
			buf.append("\tUploaded Data: ");
			buf.append(uploadedData.toString(truncatedSize));
		}
		if (uid != null) {
			buf.append("\n");
			buf.append("\tUID: ");
			buf.append(uid.toString());
		}
		return buf.toString();
	}
	
	/**
	 * Without uploaded data there is nothing to truncate, so the answer is false; otherwise the
	 * uploaded data decides.
	 */
	public boolean thresholdExceeded(int truncatedSize) {
		if (uploadedData == null) {
			return false;
		}
		return uploadedData.thresholdExceeded(truncatedSize);
	}
}
