/*
 * Runs the test plug-in's atomic tasks three ways: through the TestAS client, through the
 * TestAS_NO_TX client and directly on the service. It checks the printed output and the DO, DONE
 * and UNDO events that the plug-in records in TestPlugin.EVENTS.
 */
package com.hp.ov.activator.resmgr.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.it.TestPlugin;
import com.hp.ov.activator.resmgr.kernel.TestService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The atomic-task jobs over RMI, as the clients TestAS and TestAS_NO_TX and other programs drive them. */
public class TransactionJobsTest {
    private HPIAResourceManager rm;

    @Before
    public void setUp() throws Exception {
        rm = TestService.get();
        TestPlugin.EVENTS.clear();
    }

    /**
     * Swaps System.out for an auto-flushing buffer while the client runs and restores it in
     * finally, even if the client throws. It then returns what was printed.
     */
    private static String run(Runnable client) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            client.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    /**
     * Writes the tasks, one name and argument per line, to a temporary file that TestAS reads
     * after the port option.
     */
    private String testAS(String tasks) throws Exception {
        File file = File.createTempFile("tasks", ".txt");
        Files.write(file.toPath(), tasks.getBytes());
        return run(() -> TestAS.main(new String[] { "-port", Integer.toString(TestService.port), file.getPath() }));
    }

    @Test
    public void testASCommitsWithDone() throws Exception {
        String out = testAS("Echo a\nEcho b\n");
        assertTrue(out, out.contains("commit complete"));
        // Both DO steps run first, and the DONE steps run only at commit, in the same order.
        assertEquals(Arrays.asList("DO Echo a", "DO Echo b", "DONE Echo a", "DONE Echo b"), TestPlugin.EVENTS);
    }

    @Test
    public void testASRollsBackWithUndoNewestFirst() throws Exception {
        String out = testAS("Echo a\nEcho b\nFail c\n");
        assertTrue(out, out.contains("rollback complete"));
        // Fail makes the transaction roll back. The tasks done before it are undone newest first,
        // and Fail itself gets no UNDO.
        assertEquals(Arrays.asList("DO Echo a", "DO Echo b", "DO Fail c", "UNDO Echo b", "UNDO Echo a"), TestPlugin.EVENTS);
    }

    @Test
    public void unknownTaskIsNotFound() throws Exception {
        String out = testAS("Nope a\n");
        assertTrue(out, out.contains("was not found by the Resource Manager"));
    }

    @Test
    public void disabledTaskSucceedsWithoutRunning() throws Exception {
        // Off is a disabled task: the transaction still commits, but nothing runs or is logged.
        String out = testAS("Off a\n");
        assertTrue(out, out.contains("commit complete"));
        assertEquals(Arrays.asList(), TestPlugin.EVENTS);
    }

    @Test
    public void noTransactionDoShowsUploadedDataAndUndoRuns() throws Exception {
        // Without a transaction only the DO step runs, and the client prints the data it uploaded.
        // The undo is then called directly on the service.
        String out = run(() -> TestAS_NO_TX.main(new String[] { "-port", Integer.toString(TestService.port), "-do", "Echo", "x" }));
        assertTrue(out, out.contains("echo=x"));
        ExecutionDescriptor undo = rm.executeUndo("Echo", new String[] { "x" });
        assertEquals(0, undo.majorCode);
        assertEquals(Arrays.asList("DO Echo x", "UNDO Echo x"), TestPlugin.EVENTS);
    }

    @Test
    public void taskWithoutXidCommitsOrRollsBack() throws Exception {
        // Qualified with GLOBAL, the name still runs the plug-in's Echo. These calls log only DO
        // events, with no DONE or UNDO, whether the task succeeds or fails with major code 1.
        ActivationResult ok = rm.executeAtomicTask("GLOBAL.Echo", new String[] { "y" }, false, "7001", "wf", "-1", "", "", "", "");
        assertEquals(0, ok.getImmutableExecutionDescriptor().getMajorCode());
        ActivationResult failed = rm.executeAtomicTask("Fail", new String[] { "z" }, false, "7002", "wf", "-1", "", "", "", "");
        assertEquals(1, failed.getImmutableExecutionDescriptor().getMajorCode());
        assertEquals(Arrays.asList("DO Echo y", "DO Fail z"), TestPlugin.EVENTS);
    }

    @Test
    public void delegatedTaskRuns() throws Exception {
        // The delegated run is checked only by its major code and by the DO event appearing
        // somewhere in the list.
        ActivationResult r = rm.delegateAtomicTask(0, "Echo", new String[] { "d" }, false, "7003", "wf", "-1", "", "", "", "");
        assertEquals(0, r.getImmutableExecutionDescriptor().getMajorCode());
        List<String> events = TestPlugin.EVENTS;
        assertTrue(events.toString(), events.contains("DO Echo d"));
    }
}
