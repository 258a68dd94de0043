package com.hp.ov.activator.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about the machine and the VM that the service runs on.
 */
public class ActivatorUtils {
    /** @return the maximum memory of the VM, in megabytes */
    public static String getRuntimeMaxMemory() {
        return (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + " MB";
    }

    /** @return the name of this host */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
