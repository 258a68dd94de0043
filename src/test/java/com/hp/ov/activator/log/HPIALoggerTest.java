/*
 * Exercises HPIALogger in a fresh temporary directory. Entries above the configured level are
 * dropped, files rotate once they hold the maximum number of entries, and only the newest files
 * are kept. Entries are also copied to an attached queue, and a maximum raised after start still
 * lets the first entry be written.
 */
package com.hp.ov.activator.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class HPIALoggerTest {
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Builds a logger for module resmgr at level 2, so level 3 entries fall outside it; the module
     * name is the prefix of every file name the tests expect.
     */
    private static HPIALogger logger(File dir, int maxEntries) {
        HPIALogger log = new HPIALogger();
        log.setDirectory(dir);
        log.setModule("resmgr");
        log.setLevel(2);
        log.setMaxEntries(maxEntries);
        return log;
    }

    @Test
    public void writesEntriesAtOrUnderItsLevelRotatingFilesAndQueueing() throws Exception {
        File dir = Files.createTempDirectory("log").toFile();
        HPIALogger log = logger(dir, 2);
        log.setMaxFiles(2);
        LinkedBlockingQueue<LogQueueEntry> queue = new LinkedBlockingQueue<LogQueueEntry>();
        log.setQueue(queue);
        log.start();
        for (int i = 1; i <= 5; i++) {
            log.enqueue(2, 0, "Test", -1, null, "entry " + i);
        }
        log.enqueue(3, 0, "Test", -1, null, "debug entry");
        log.enqueueAll(3, 0, "Test", -1, null, "entry 6");
        log.flush();

        // With two entries per file, entries 1 and 2 fill resmgr-1.log, 3 and 4 fill resmgr-2.log,
        // and 5 and 6 fill resmgr-3.log; a maximum of two files leaves only the last two.
        String[] files = dir.list();
        Arrays.sort(files);
        assertEquals(Arrays.asList("resmgr-2.log", "resmgr-3.log"), Arrays.asList(files));
        String last = read(new File(dir, "resmgr-3.log"));
        assertTrue(last, last.contains("INFORMATIVE [resmgr] Test: entry 5") && last.contains("entry 6"));
        assertFalse(last, last.contains("debug entry"));
        // Seven calls leave six queued entries, with the oldest at the head.
        assertEquals(6, queue.size());
        assertEquals("entry 1", queue.peek().message);
    }

    @Test
    public void writesItsFirstEntryAfterItsMaximumIsRaised() throws Exception {
        File dir = Files.createTempDirectory("log").toFile();
        HPIALogger log = logger(dir, 10);
        log.start();
        log.setMaxEntries(20);
        log.enqueue(2, 0, "Test", -1, null, "first entry");
        log.flush();
        assertTrue(read(new File(dir, "resmgr-1.log")).contains("first entry"));
    }
}
