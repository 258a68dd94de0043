package com.hp.ov.activator.log;

/**
 * A logger with one method a log level, as the pool library and the plug-ins use it.
 */
public interface SimpleLogger {
    public void error(String message);
    public void warning(String message);
    public void info(String message);
    public void debug(String message);
    public void debug2(String message);
}
