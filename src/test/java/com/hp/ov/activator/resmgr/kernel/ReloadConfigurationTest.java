/*
 * Drives reloadConfiguration on the shared in-process service by editing the configuration file it
 * was started with, then checks the log directories it writes. Each test restores its edits in a
 * finally block and reloads, since later tests run against the same service and file.
 */
package com.hp.ov.activator.resmgr.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.activator.log.LogQueueEntry;
import com.hp.ov.activator.resmgr.rmi.HPIAResourceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** reloadConfiguration re-reads resmgr.xml; plug-in logs; the log search queue. */
public class ReloadConfigurationTest {
    /**
     * Concatenates every file of a log directory, so a match is found whichever rotated file holds
     * it.
     */
    private static String read(File dir) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (File f : dir.listFiles()) {
            sb.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Replaces every occurrence in the file the running service reads, so the edit takes effect
     * only at the next reload.
     */
    private static void edit(String from, String to) throws Exception {
        File config = new File(RMServer.getConfFile());
        Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    private static void echo(HPIAResourceManager rm, String param) throws Exception {
        // Runs Echo outside a transaction with job id 9951 and expects major code 0.
        assertEquals(0, rm.executeAtomicTask("Echo", new String[] { param }, false, "9951", "wf", "-1", "", "", "", "")
                          .getImmutableExecutionDescriptor().getMajorCode());
    }

    @Test
    public void reloadChangesTheLogAndRefusesAPortChangeOrABrokenFile() throws Exception {
        HPIAResourceManager rm = TestService.get();
        File log = new File(TestService.DIR, "var/log");
        edit("<log_level>INFORMATIVE", "<log_level>DEBUG2");
        try {
            assertTrue(rm.reloadConfiguration());
            echo(rm, "reloaded");
            assertTrue(read(log).contains("DEBUG2 [resmgr] ResMgr.getAtomicObject"));

            // A port change still lets the reload return true, but is logged as refused; the port
            // is put back right after.
            edit("<Port>" + TestService.port, "<Port>1");
            assertTrue(rm.reloadConfiguration());
            assertTrue(read(log).contains("Parameter port can not be changed at runtime"));
            edit("<Port>1", "<Port>" + TestService.port);

            // Reload returns false for a file missing its closing root tag; the tag is then
            // restored after PluginLogs, the last element TestService appends.
            edit("</ResourceManager>", "");
            assertFalse(rm.reloadConfiguration());
            edit("</PluginLogs>", "</PluginLogs></ResourceManager>");
        } finally {
            edit("<log_level>DEBUG2", "<log_level>INFORMATIVE");
            assertTrue(rm.reloadConfiguration());
        }
    }

    @Test
    public void pluginWritesItsOwnLog() throws Exception {
        HPIAResourceManager rm = TestService.get();
        echo(rm, "own log");
        String pluginLog = read(new File(TestService.DIR, "var/plugin-log"));
        assertTrue(pluginLog, pluginLog.contains("[global-test] GLOBAL.test") && pluginLog.contains("DO Echo own log"));
        // The GLOBAL test plug-in's entries go only to its own directory, configured in
        // TestService.
        assertFalse(read(new File(TestService.DIR, "var/log")).contains("] GLOBAL.test "));
    }

    @Test
    public void indexedEntriesAreQueuedForTheLogSearch() throws Exception {
        HPIAResourceManager rm = TestService.get();
        edit("<index>false", "<index>true");
        try {
            assertTrue(rm.reloadConfiguration());
            echo(rm, "indexed");
            List<LogQueueEntry> entries = rm.getLogSearchItems(500, 3);
            assertEquals(3, entries.size());
        } finally {
            edit("<index>true", "<index>false");
            assertTrue(rm.reloadConfiguration());
        }
        // Takes whatever is still queued, so the next call, with nothing left to return, must come
        // back empty within two seconds.
        rm.getLogSearchItems(200, Long.MAX_VALUE);
        long start = System.currentTimeMillis();
        assertTrue(rm.getLogSearchItems(300, 10).isEmpty());
        assertTrue(System.currentTimeMillis() - start < 2000);
    }
}
