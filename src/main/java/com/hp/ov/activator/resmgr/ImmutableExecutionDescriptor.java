/*
 * Serializable view with only getters for the major and minor codes, stdout, stderr and
 * description.
 */
package com.hp.ov.activator.resmgr;

import java.io.Serializable;

public interface ImmutableExecutionDescriptor extends Serializable {
	
	public int getMajorCode();
	public int getMinorCode();
	public String getStdout();
	public String getStderr();
	public String getDescription();
	
}
