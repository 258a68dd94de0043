/*
 * Adapts a PARContext to SimpleLogger, so code that logs through SimpleLogger reaches the
 * context's PARLogger methods. Each level forwards one to one, from error to logError through
 * debug2 to logDebug2.
 */
package com.hp.ov.activator.resmgr.par;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

public class PARContextLogger implements SimpleLogger {

    private PARContext context = null;

    public PARContextLogger(PARContext context) {
        // Rejecting null here is what lets the forwarding methods below call the private context
        // without null checks.
        if (null == context) {
            throw new IllegalArgumentException(MsgHandler.getString("27",
                    "PARContextLogger constructor requires a PARContext."));
        }
        this.context = context;
    }

    public void error( String message ) {
        context.logError(message);
    }

    public void warning( String message ) {
        context.logWarning(message);
    }

    public void info( String message ) {
        context.logInfo(message);
    }

    public void debug( String message ) {
        context.logDebug(message);
    }

    public void debug2( String message ) {
        context.logDebug2(message);
    }

}
