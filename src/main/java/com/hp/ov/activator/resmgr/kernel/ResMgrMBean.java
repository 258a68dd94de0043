package com.hp.ov.activator.resmgr.kernel;

/**
 * MBean interface for ResMgr.
 *
 */
public interface ResMgrMBean {

	/**
	 * Returns the number of currently open transactions for this server.
	 * 
	 * @return number of open transactions.
	 */
	Integer getOpenTransactionCount();

	/**
	 * Indicates whether ResMgr is in the ACTIVE status.
	 * 
	 * @return true if it is active, false otherwise.
	 */
	boolean isActive();

	/**
	 * Shuts down ResMgr.
	 */
	void shutdown();

}
