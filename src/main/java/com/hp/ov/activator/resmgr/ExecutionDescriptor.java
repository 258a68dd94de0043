/*
 * Mutable, serializable record of an execution outcome with public code and text fields, plus
 * constants for code values. Formatting is handed to ExecutionDescriptorUtil, and
 * ImmutableExecutionDescriptorFactory copies the fields into a read-only form.
 */
package com.hp.ov.activator.resmgr;

import java.io.Serializable;

public class ExecutionDescriptor implements Serializable {

	public final static int OK=0;
	public final static int ERROR=1;

	public final static int NONE=0;
	public final static int CONSISTENT=1;
	public final static int INCONSISTENT=2;
	public final static int DISCARDED=3;

	public int majorCode;
	public int minorCode;
	public String stdout;
	public String stderr;
	public String description;

	public ExecutionDescriptor(int majorCode, int minorCode, String stdout, String stderr,String description) {
		this.majorCode = majorCode;
		this.minorCode = minorCode;
		this.stdout = stdout;
		this.stderr = stderr;
		this.description = description;
    }

    /**
     * Leaves stdout, stderr and description null.
     */
    public ExecutionDescriptor(int majorCode, int minorCode){
	    this(majorCode, minorCode, null, null, null);
    }

    /**
     * The minor code defaults to 0, the value of NONE; stdout and stderr stay null.
     */
    public ExecutionDescriptor(int majorCode, String description){
	    this(majorCode, 0, null, null, description);
    }

	public String toString(){
		return ExecutionDescriptorUtil.convertToString(this);

	}

	public String newLinedToString() {
		return ExecutionDescriptorUtil.convertToNewLinedString(this);
	}
	
	/**
	 * Static shortcuts to ExecutionDescriptorUtil's code-to-name conversions, usable without an
	 * instance.
	 */
	public static String majorCodeToString(int majorcode) {
		return ExecutionDescriptorUtil.majorCodeToString(majorcode);
	}

	public static String minorCodeToString(int minorcode) {
		return ExecutionDescriptorUtil.minorCodeToString(minorcode);
	
	}

}
