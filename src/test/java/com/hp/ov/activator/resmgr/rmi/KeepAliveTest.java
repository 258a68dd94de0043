/*
 * Uses KeepAlive.main against the running test service to suspend it and checks that a task
 * submitted in the meantime does not finish. It then resumes the service and checks that the held
 * task completes with major code 0.
 */
package com.hp.ov.activator.resmgr.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.kernel.TestService;
import com.hp.ov.activator.wfm.KeepAlive;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

/** The keep-alive calls of the workflow manager, made by its stand-in. */
public class KeepAliveTest {
    /**
     * Puts -port and the service port ahead of the command, since KeepAlive.main reads leading
     * option pairs before the command word.
     */
    private static void keepAlive(String... command) throws Exception {
        String[] args = new String[command.length + 2];
        args[0] = "-port";
        args[1] = Integer.toString(TestService.port);
        System.arraycopy(command, 0, args, 2, command.length);
        KeepAlive.main(args);
    }

    @Test
    public void suspendedServiceParksTasksUntilResume() throws Exception {
        HPIAResourceManager rm = TestService.get();
        assertFalse(rm.isSuspended());
        assertTrue(rm.checkDBConnection());
        keepAlive("suspend", "-operator");
        ExecutorService client = Executors.newSingleThreadExecutor();
        try {
            assertTrue(rm.isSuspended());
            // The task runs on its own thread because executeAtomicTask does not return while the
            // service is suspended.
            Future<ActivationResult> task = client.submit(
                () -> rm.executeAtomicTask("Echo", new String[] { "s" }, false, "7101", "wf", "-1", "", "", "", ""));
            try {
                // A one-second timeout is the expected outcome; a result here means the task was
                // not held.
                task.get(1, TimeUnit.SECONDS);
                throw new AssertionError("a task ran while the service was suspended");
            } catch (TimeoutException expected) {
            }
            keepAlive("resume", "-operator");
            assertFalse(rm.isSuspended());
            assertEquals(0, task.get(10, TimeUnit.SECONDS).getImmutableExecutionDescriptor().getMajorCode());
        } finally {
            // Resumes again in any case, so later tests do not find the service suspended.
            // shutdownNow interrupts the task if it is still waiting.
            keepAlive("resume");
            client.shutdownNow();
        }
    }
}
