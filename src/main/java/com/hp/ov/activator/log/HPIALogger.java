/*
 * Writes each entry as a timestamped line to numbered files <base>-<n>.log, the base being the
 * plug-in name or else the module. start closes any open file and finds the highest number on
 * disk, and the next write then rotates to a file one higher, so an old file is never appended to.
 * After maxEntries lines write rotates again, and rotate deletes the oldest files beyond maxFiles.
 * The public methods synchronize on the logger, which guards the writer and the counters.
 */
package com.hp.ov.activator.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * The file logger: writes its entries to files <name>-<n>.log in its directory,
 * opens the next file after maxEntries entries and keeps the newest maxFiles
 * files (0: all of them).
 */
public class HPIALogger extends Logger {
    private String dateTimeFormat = "yyyy-MM-dd HH:mm:ss.SSS";
    private PrintWriter out;
    private int fileNumber;
    private int entries;

    public synchronized void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public synchronized void setDirectory(File directory) {
        // Worked out before super.setDirectory replaces the field; a logger that is not yet
        // writing just stores the new directory.
        boolean changed = out != null && !directory.equals(this.directory);
        super.setDirectory(directory);
        if (changed) {
            start();
        }
    }

    private String baseName() {
        return pluginName != null ? pluginName : module;
    }

    public synchronized void start() {
        if (out != null) {
            out.close();
            out = null;
        }
        directory.mkdirs();
        fileNumber = 0;
        for (File f : logFiles()) {
            fileNumber = Math.max(fileNumber, number(f));
        }
        // Forces the next write to rotate into a new file.
        entries = maxEntries;
    }

    private File[] logFiles() {
        final String prefix = baseName() + "-";
        File[] files = directory.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".log") && number(new File(name)) >= 0);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, (a, b) -> number(a) - number(b));
        return files;
    }

    private int number(File f) {
        String name = f.getName();
        try {
            // Parses the text between "<base>-" and ".log": with base "orders", "orders-12.log"
            // gives 12. Anything unparsable gives -1, which logFiles filters out.
            return Integer.parseInt(name.substring(baseName().length() + 1, name.length() - 4));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private void rotate() throws IOException {
        if (out != null) {
            out.close();
        }
        fileNumber++;
        out = new PrintWriter(new FileWriter(new File(directory, baseName() + "-" + fileNumber + ".log")));
        entries = 0;
        File[] files = logFiles();
        // The files are sorted oldest first and include the new one: with maxFiles 3 and files 1
        // to 4, only file 1 is deleted.
        for (int i = 0; maxFiles > 0 && i < files.length - maxFiles; i++) {
            files[i].delete();
        }
    }

    protected synchronized void write(LogQueueEntry entry) {
        try {
            if (out == null || entries >= maxEntries) {
                rotate();
            }
            out.println(new SimpleDateFormat(dateTimeFormat).format(new Date(entry.time)) + " "
                        + (machine == null ? "" : machine.getHostName() + " ") + entry);
            out.flush();
            entries++;
        } catch (IOException e) {
            System.err.println(e + ": " + entry);
        }
        if (queue != null) {
            queue.offer(entry);
        }
    }

    public synchronized void flush() {
        if (out != null) {
            out.flush();
        }
    }
}
