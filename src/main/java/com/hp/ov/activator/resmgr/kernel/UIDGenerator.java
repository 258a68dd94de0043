package com.hp.ov.activator.resmgr.kernel;

import java.util.Date;

/**
 * Generates UIDs.
 * <p>
 * Current implementation is based on the time value in milliseconds provided by Date,
 * incremented on each call.
 *
 */
public class UIDGenerator {
	
	private long uid = (new Date()).getTime();

	/**
	 * Generates a new unique ID value and increments current one for the next generation.
	 * 
	 * @return currently incremented unique ID.
	 */
	public synchronized long getUID() {
		return uid++;
	}
}
