/*
 * Serializable identifier that exposes its value as one long.
 */
package com.hp.ov.activator.resmgr;

import java.io.Serializable;

public interface UID extends Serializable {

	public long getLongValue();
	
}
