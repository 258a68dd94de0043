/*
 * Serializable key/value data with lookup, a key set, length-limited rendering and a threshold
 * check.
 */
package com.hp.ov.activator.resmgr;

import java.io.Serializable;
import java.util.Set;

public interface UploadedData extends Serializable {

	public Set keySet();
	public Object get(Object key);
	public String toString(int truncationSize);
	public boolean thresholdExceeded(int truncationSize);
	
}
