package com.hp.ov.activator.util;

public class InetAddressUtil {
    /** @return the host as it stands in a URL: an IPv6 address in brackets */
    public static String wrapInetAddress(String host) {
        return host != null && host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
    }
}
