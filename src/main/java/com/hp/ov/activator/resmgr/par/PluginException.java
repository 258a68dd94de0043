package com.hp.ov.activator.resmgr.par;

/**
 * A failure of a plug-in or of its context.
 */
public class PluginException extends Exception {
    private static final long serialVersionUID = 1L;

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
