/*
 * Wraps a fixed long identifier; its string form is the plain decimal number, e.g. 42 gives "42".
 */
package com.hp.ov.activator.resmgr;

public class ConcreteUID implements UID {

	private final long longValue;
	
	public ConcreteUID(long longValue) {
		this.longValue = longValue;
	}
	
	public long getLongValue() {
		return longValue;
	}
	
	public String toString() {
		return String.valueOf(longValue);
	}
}
