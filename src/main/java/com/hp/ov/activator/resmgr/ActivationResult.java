/*
 * Serializable outcome of an activation: an execution descriptor, optional uploaded data and an
 * identifier, with truncated rendering.
 */
package com.hp.ov.activator.resmgr;

import java.io.Serializable;

public interface ActivationResult extends Serializable {
	
	public ImmutableExecutionDescriptor getImmutableExecutionDescriptor();
	public UploadedData getUploadedData();
	public UID getUID();
	public String toString(int truncationSize);
	public boolean thresholdExceeded(int truncationSize);
	
}
