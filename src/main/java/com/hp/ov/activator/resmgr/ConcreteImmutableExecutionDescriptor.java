/*
 * Holds an execution outcome in final fields that the constructor sets once, and offers no
 * setters, so the values cannot change after creation. String rendering is passed to
 * ExecutionDescriptorUtil, the same helper the mutable ExecutionDescriptor calls.
 */
package com.hp.ov.activator.resmgr;

public class ConcreteImmutableExecutionDescriptor implements ImmutableExecutionDescriptor {
	
	private final int majorCode;
	private final int minorCode;
	private final String stdout;
	private final String stderr;
	private final String description;
	
	/**
	 * Strings are stored as given, null included, and the codes are not checked against any range.
	 */
	public ConcreteImmutableExecutionDescriptor(int majorCode, int minorCode, String stdout, String stderr, String description) {
		this.majorCode = majorCode;
		this.minorCode = minorCode;
		this.stdout = stdout;
		this.stderr = stderr;
		this.description = description;
	}
	
	public int getMajorCode() 	{
		return majorCode;
	}
	public int getMinorCode() 	{
		return minorCode;
	}
	public String getStdout() 	{
		return stdout;
	}
	public String getStderr() 	{
		return stderr;
	}
	public String getDescription() 	{
		return description;
	}
	
	public String toString() {
		return ExecutionDescriptorUtil.convertToString(this);
	}
}
