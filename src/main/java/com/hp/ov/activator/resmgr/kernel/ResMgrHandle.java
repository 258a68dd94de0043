package com.hp.ov.activator.resmgr.kernel;

/**
 * Provides access to the ResMgr static handle.
 *
 */
public class ResMgrHandle {

	private static ResMgr resMgr;

	/**
	 * Sets the static handle.
	 * 
	 * @param resMgr - handler for ResMgr.
	 */
	public static void setResMgrHandle(ResMgr resMgr) {
		ResMgrHandle.resMgr = resMgr;
	}

	/**
	 * Calls resMgrs suspendThread method.
	 * 
	 * @param name - thread name.
	 * @return the result of ResMgr's suspendThread for the given thread.
	 */
	public static boolean addWaitingThread(String name) {
		resMgr.setSuspended();
		return resMgr.suspendThread(name);
	}

}
