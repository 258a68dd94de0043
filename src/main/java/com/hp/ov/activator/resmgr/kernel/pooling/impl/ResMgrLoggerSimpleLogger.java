/*
 * Adapts the SimpleLogger interface used by the pool library onto a Logger. Each method enqueues
 * the message under the source name "RMServer", and only the leading level number varies. The
 * constructor rejects a null logger, so none of the five methods needs its own null check.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.log.SimpleLogger;

/**
 * The class implements a simple logger that the simple pool library
 * will use to report information about its status.
 */
public class ResMgrLoggerSimpleLogger
    implements SimpleLogger
{

    private Logger logger;

    public ResMgrLoggerSimpleLogger(Logger logger)
    {
        if (logger == null)
        {
            // Failing here rather than storing null means a bad setup is caught when the adapter
            // is built, not on the first log call.
            throw new NullPointerException("LoggerSimpleLogger.LoggerSimpleLogger: logger");
        }
        this.logger = logger;
    }

    @Override
    public void debug(String message)
    {
        // The levels run 0 for error, 1 for warning, 2 for info, 3 for debug and 4 for debug2. The
        // other arguments are the same fixed values in every method.
        logger.enqueue(3, 0, "RMServer", -1, null, message);
    }

    @Override
    public void debug2(String message)
    {
        logger.enqueue(4, 0, "RMServer", -1, null, message);
    }

    @Override
    public void error(String message)
    {
        logger.enqueue(0, 0, "RMServer", -1, null, message);
    }

    @Override
    public void info(String message)
    {
        logger.enqueue(2, 0, "RMServer", -1, null, message);
    }

    @Override
    public void warning(String message)
    {
        logger.enqueue(1, 0, "RMServer", -1, null, message);
    }
}
