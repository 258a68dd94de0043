package com.hp.ov.activator.resmgr.utils;

import com.hp.ov.activator.resmgr.kernel.RMServer;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.net.InetAddress;
import java.text.MessageFormat;

public class ResMgrUtils {
	
	/**
	 * This method gets the local hosts hostname.
	 * @return String
	 */
	public static String getHostName() {
		if(hostName == null) {
		    try {
		        hostName = InetAddress.getLocalHost().getHostName();
		    } catch (Exception e) {
		        logMessage(
		            0,
		            MessageFormat.format(
		                MsgHandler.getString(
		                    "339"
		                    , "Could not lookup the IP address/HostName of the node: {0}"
		                ),
		                new Object[] {
		                	e.toString()
		                }
		            )
		        );
		    }
		}
		return hostName;
	}
	
	/**
	 * This method returns the local hosts IP address
	 * @return String
	 */
	public static String getIPAddress() {
		if(ipAddress == null) {
		    try {
		        ipAddress = InetAddress.getLocalHost().getHostAddress();
		    } catch (Exception e) {
		        logMessage(
		            0,
		            MessageFormat.format(
		                MsgHandler.getString(
		                    "339"
		                    , "Could not lookup the IP address/HostName of the node: {0}"
		                ),
		                new Object[] {
		                	e.toString()
		                }
		            )
		        );
		    }
		}
		return ipAddress;
	}	
    /**
     * Logs a message through the RMServer logger, or to stdout if no logger is available.
     * @param level
     * @param msg
     */
	public static void logMessage(int level, String msg) {
		if(RMServer.getLogger() != null){
			RMServer.getLogger().enqueue(level, 0, "Recover", 2, null, msg);
		}
		else {
			System.out.println(msg);
		}
	}
	public static String hostName = null;
	public static String ipAddress = null;
}
