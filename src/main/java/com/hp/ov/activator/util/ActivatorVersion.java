package com.hp.ov.activator.util;

/**
 * The version of this build, from the jar's manifest where it is packed.
 */
public class ActivatorVersion {
    public static String getVersion() {
        String version = ActivatorVersion.class.getPackage().getImplementationVersion();
        return version == null ? "(development build)" : version;
    }
}
