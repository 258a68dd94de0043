package com.hp.ov.activator.log;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;

/**
 * The base of the logger class that resmgr.xml names. Levels: 0 error, 1 warning,
 * 2 informative, 3 debug, 4 debug2; an entry is written when its level is at or
 * under the logger's level, or always through enqueueAll.
 */
public abstract class Logger {
    public static final String[] LOG_LEVEL_NAMES = { "ERROR", "WARNING", "INFORMATIVE", "DEBUG", "DEBUG2" };

    protected File directory;
    protected int level = 2;
    protected String module;
    protected InetAddress machine;
    protected String pluginName;
    protected String nameSpace;
    protected int maxEntries = 1000;
    protected int maxFiles;
    protected BlockingQueue<LogQueueEntry> queue;

    public void setDirectory(File directory) { this.directory = directory; }
    public void setLevel(int level) { this.level = level; }
    public void setModule(String module) { this.module = module; }
    public void setMachine(InetAddress machine) { this.machine = machine; }
    public void setPluginName(String pluginName) { this.pluginName = pluginName; }
    public void setNameSpace(String nameSpace) { this.nameSpace = nameSpace; }
    public void setMaxEntries(int maxEntries) { this.maxEntries = maxEntries; }
    public void setMaxFiles(int maxFiles) { this.maxFiles = maxFiles; }
    public void setQueue(BlockingQueue<LogQueueEntry> queue) { this.queue = queue; }

    /** Opens the log; called once its settings are made. */
    public abstract void start() throws Exception;

    /** Writes out what is buffered. */
    public abstract void flush();

    /** Writes one entry of its level and, where a queue is set, offers it to the queue. */
    protected abstract void write(LogQueueEntry entry);

    /**
     * Logs a message at a level.
     * @param level 0 error to 4 debug2
     * @param code message code (0 where none)
     * @param source the class or method logging
     * @param topic the topic of the message (-1 where none)
     * @param part the transaction or part the message is about, or null
     * @param message the message
     */
    public void enqueue(int level, int code, String source, int topic, String part, String message) {
        if (level <= this.level) {
            enqueueAll(level, code, source, topic, part, message);
        }
    }

    /** Logs a message whatever the logger's level. */
    public void enqueueAll(int level, int code, String source, int topic, String part, String message) {
        write(new LogQueueEntry(System.currentTimeMillis(), level, pluginName != null ? pluginName : module, source, part, message));
    }
}
