/*
 * Runs the test plug-in's Sleep, Sleep2 and Echo tasks on pool threads against the shared service,
 * then reads the order in which they started from TestPlugin.EVENTS. A task's first argument is
 * its lock argument; for the Sleep tasks the second sets how long it runs. Each task gets a new
 * job id from the job counter. task() pauses after submitting so that jobs reach the service in
 * call order, and every order assertion depends on that pause.
 */
package com.hp.ov.activator.resmgr.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.kernel.ActivationQueueBean;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.exception.RMLockNotFoundException;
import com.hp.ov.activator.resmgr.exception.RMThreadNotFoundException;
import com.hp.ov.activator.resmgr.it.TestPlugin;
import com.hp.ov.activator.resmgr.kernel.ResourceLockBean;
import com.hp.ov.activator.resmgr.kernel.TestService;
import com.hp.ov.activator.resmgr.kernel.TransactionsBean;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Tasks that share lock arguments wait for each other in RESOURCE_LOCKS. */
public class LockJobsTest {
    private HPIAResourceManager rm;
    private final ExecutorService clients = Executors.newCachedThreadPool();
    /**
     * Job ids start at 9000 plus ten times the clock's milliseconds modulo 100000. For example, a
     * clock ending in 12345 gives 132450, so ids rarely repeat across runs. JUnit makes a new
     * instance for each test, so each test takes a fresh base.
     */
    private int job = 9000 + (int) (System.currentTimeMillis() % 100000) * 10;

    @Before
    public void setUp() throws Exception {
        rm = TestService.get();
        TestPlugin.EVENTS.clear();
    }

    @After
    public void tearDown() {
        clients.shutdownNow();
    }

    /** Starts a task of a new job and waits a moment, so that jobs arrive in order. */
    private Future<ActivationResult> task(String name, boolean ignoreLockArg, int priority, String... args) throws InterruptedException {
        // After task() returns, job holds the id just given out, which changePriority and killJob
        // use.
        final String jobId = Integer.toString(++job);
        Future<ActivationResult> f = clients.submit(() -> rm.executeAtomicTask(name, args, ignoreLockArg, jobId, "wf", Integer.toString(priority), "", "", "", ""));
        Thread.sleep(200);
        return f;
    }

    private static void succeed(Future<ActivationResult> job) throws Exception {
        // Waits up to 30 seconds for the task and expects major code 0.
        assertEquals(0, job.get(30, TimeUnit.SECONDS).getImmutableExecutionDescriptor().getMajorCode());
    }

    private static List<String> starts() {
        List<String> starts = new ArrayList<String>();
        for (String e : TestPlugin.EVENTS) {
            if (e.endsWith(" start")) {
                // Cuts off the fixed lengths of "DO Sleep " and " start", so "DO Sleep k1 1000
                // start" becomes "k1 1000". Sleep2 tasks are logged under the same prefix, as the
                // assertions below expect.
                starts.add(e.substring("DO Sleep ".length(), e.length() - " start".length()));
            }
        }
        return starts;
    }

    @Test
    public void sameLockWaitsUnlessNoLockOrIgnoredOrCountAllows() throws Exception {
        // The holder takes k1 first and the waiter queues behind it. The task with its lock
        // argument ignored starts at once, and Echo finishes while k1 is still held, so the start
        // order is 1000, 12, 11.
        Future<ActivationResult> holder = task("Sleep", false, -1, "k1", "1000");
        Future<ActivationResult> waiter = task("Sleep", false, -1, "k1", "11");
        succeed(task("Sleep", true, -1, "k1", "12"));
        succeed(task("Echo", false, -1, "k1"));
        succeed(holder);
        succeed(waiter);
        assertEquals(Arrays.asList("k1 1000", "k1 12", "k1 11"), starts());

        TestPlugin.EVENTS.clear();
        // Sleep2 lets two jobs hold k2 together: 900 and 901 start at once, and 13 starts only
        // after 900 ends, as checked below.
        List<Future<ActivationResult>> counted = Arrays.asList(task("Sleep2", false, -1, "k2", "900"), task("Sleep2", false, -1, "k2", "901"),
                                                               task("Sleep2", false, -1, "k2", "13"));
        for (Future<ActivationResult> f : counted) {
            succeed(f);
        }
        assertEquals(Arrays.asList("k2 900", "k2 901", "k2 13"), starts());
        assertTrue(TestPlugin.EVENTS.toString(), TestPlugin.EVENTS.indexOf("DO Sleep k2 13 start") > TestPlugin.EVENTS.indexOf("DO Sleep k2 900 end"));
    }

    @Test
    public void waitingJobsRunByPriorityThenArrival() throws Exception {
        Future<ActivationResult> holder = task("Sleep", false, -1, "k3", "1500");
        // While the holder runs, three waiters arrive with priorities 1, 5 and 1. The last one,
        // whose id is in job, is raised to 9, so they start 23 (9), then 22 (5), then 21 (1): the
        // higher number goes first.
        Future<ActivationResult> a = task("Sleep", false, 1, "k3", "21");
        Future<ActivationResult> b = task("Sleep", false, 5, "k3", "22");
        Future<ActivationResult> c = task("Sleep", false, 1, "k3", "23");
        assertTrue(rm.changePriority(job, 9));
        for (Future<ActivationResult> f : Arrays.asList(holder, a, b, c)) {
            succeed(f);
        }
        assertEquals(Arrays.asList("k3 1500", "k3 23", "k3 22", "k3 21"), starts());
    }

    @Test
    public void killedJobsEndAndReleaseTheirLock() throws Exception {
        Future<ActivationResult> holder = task("Sleep", false, -1, "k4", "3000");
        int holderJob = job;
        Future<ActivationResult> waiter = task("Sleep", false, -1, "k4", "31");
        Future<ActivationResult> next = task("Sleep", false, -1, "k4", "32");
        // job - 1 is the waiter's id, because next got the last one. The killed waiter returns a
        // description containing killed and never starts.
        assertEquals(3, rm.killJob(job - 1));
        assertTrue(waiter.get(10, TimeUnit.SECONDS).getImmutableExecutionDescriptor().getDescription().contains("killed"));
        // Killing the running holder ends it with major code 1, after which next takes k4 and
        // runs.
        assertEquals(2, rm.killJob(holderJob));
        assertEquals(1, holder.get(10, TimeUnit.SECONDS).getImmutableExecutionDescriptor().getMajorCode());
        succeed(next);
        assertEquals(1, rm.killJob(1));
        assertEquals(Arrays.asList("k4 3000", "k4 32"), starts());
    }

    @Test
    public void anotherNodeWakesAWaitingThreadAndTheQueriesListTheJobs() throws Exception {
        Future<ActivationResult> holder = task("Sleep", false, -1, "k5", "2000");
        Future<ActivationResult> waiter = task("Sleep", false, -1, "k5", "41");
        ResourceLockBean waiting;
        try (Connection con = DBUtils.getSystemDBConnection(true)) {
            // Locks are keyed by the GLOBAL-qualified task name together with the lock argument.
            waiting = ResourceLockBean.getAllLocks(con).get("[GLOBAL.Sleep, k5]").getFirst();
            assertEquals(1, ResourceLockBean.getAllEligibleCandidates(con, "[GLOBAL.Sleep, k5]").size());
            List<ActivationQueueBean> activations = TransactionsBean.trackOngoingActivations(con, null, false);
            assertTrue(activations.stream().anyMatch(bean -> ("[GLOBAL.Sleep, k5]").equals(bean.getLockParams())));
            assertTrue(TransactionsBean.trackOngoingTransactions(con).length >= 2);
        }
        try {
            // A thread name that does not exist makes the notification throw
            // RMThreadNotFoundException.
            waiting.setThreadName("no such thread");
            rm.lockReleaseNotification(waiting, "peer", "[GLOBAL.Sleep, k5]", -1);
            fail("notified an unknown thread");
        } catch (RMThreadNotFoundException expected) {
        }
        try (Connection con = DBUtils.getSystemDBConnection(true)) {
            // The bean is read again because its thread name was changed above.
            waiting = ResourceLockBean.getAllLocks(con).get("[GLOBAL.Sleep, k5]").getFirst();
        }
        String lockArgs = waiting.getLockArgs();
        try {
            // Lock arguments that match no lock make the notification throw
            // RMLockNotFoundException; the real ones are put back afterwards.
            waiting.setLockArgs("[no such lock]");
            rm.lockReleaseNotification(waiting, "peer", "[no such lock]", -1);
            fail("notified an unknown lock");
        } catch (RMLockNotFoundException expected) {
        }
        waiting.setLockArgs(lockArgs);
        // A release notice from another node with the real lock arguments wakes the waiter while
        // the holder is still running, so the waiter finishes first.
        rm.lockReleaseNotification(waiting, "peer", lockArgs, -1);
        succeed(waiter);
        assertTrue(!holder.isDone());
        succeed(holder);
    }
}
