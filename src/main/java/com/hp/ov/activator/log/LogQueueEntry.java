/*
 * Holds one immutable log entry and renders it as a line such as "ERROR [orders] Foo.run tx1:
 * failed", leaving out the part when it is null.
 */
package com.hp.ov.activator.log;

import java.io.Serializable;

/**
 * One log entry as the log search queue carries it.
 */
public class LogQueueEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    public final long time;
    public final int level;
    public final String module;
    public final String source;
    public final String part;
    public final String message;

    public LogQueueEntry(long time, int level, String module, String source, String part, String message) {
        this.time = time;
        this.level = level;
        this.module = module;
        this.source = source;
        this.part = part;
        this.message = message;
    }

    public String toString() {
        // level indexes LOG_LEVEL_NAMES, so it must be 0 to 4.
        return Logger.LOG_LEVEL_NAMES[level] + " [" + module + "] " + source + (part == null ? "" : " " + part) + ": " + message;
    }
}
