/*
 * Takes one pool through its life over RMI: create, enable, borrow through the plug-in's Borrow
 * task, exhaust, suspend and resume, reconfigure, stop, unregister and delete. Each step checks
 * what the service reports, either through getRunningPoolsInfo or in the task's result. The order
 * of the steps matters, because a running pool refuses both deletion and a lower connection limit.
 */
package com.hp.ov.activator.resmgr.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.ov.activator.pooling.PoolState;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolID;
import com.hp.ov.activator.pooling.data.PoolInstanceInfo;
import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.it.TestPlugin;
import com.hp.ov.activator.resmgr.kernel.TestService;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolIllegalConfigurationChangeException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolRunningException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/** Connection pools managed by RMI and borrowed by a plug-in's tasks. */
public class PoolJobsTest {
    private HPIAResourceManager rm;

    @Before
    public void setUp() throws Exception {
        rm = TestService.get();
        TestPlugin.EVENTS.clear();
    }

    /**
     * One provider instance, p1, caps the pool at max connections, and a borrower waits at most
     * 500 for a connection. The pool name also serves as the provider parameters.
     */
    private static PoolConfigurationDescriptor config(String pool, long max) {
        PoolConfigurationDescriptor config = new PoolConfigurationDescriptor();
        config.setPlugInName("test");
        config.setPoolName(pool);
        config.setBorrowingTimeout(500L);
        PoolConnectionProviderConfigurationDescriptor provider = new PoolConnectionProviderConfigurationDescriptor();
        provider.setPlugInName("test");
        provider.setPoolName(pool);
        provider.setConnProviderInstance("p1");
        provider.setMaxConnections(max);
        provider.setProviderParameters(pool);
        config.getConnectionProviderConfigurations().add(provider);
        return config;
    }

    private static PoolID id(String pool) {
        PoolID id = new PoolID();
        id.plugInName = "test";
        id.poolName = pool;
        return id;
    }

    private ActivationResult borrow(String pool, String millis) throws Exception {
        // Borrow takes the pool name and how long to keep the connection. All calls share job id
        // 9901.
        return rm.executeAtomicTask("Borrow", new String[] { pool, millis }, false, "9901", "wf", "-1", "", "", "", "");
    }

    private static String description(ActivationResult r) {
        return r.getImmutableExecutionDescriptor().getDescription();
    }

    @Test
    public void createdPoolServesTasksAndShowsItsState() throws Exception {
        // The clock makes the pool name new on each run.
        String pool = "p" + System.currentTimeMillis();
        rm.createPool(config(pool, 1));
        rm.enablePool(id(pool));
        ActivationResult r = borrow(pool, "10");
        assertEquals(r.toString(), 0, r.getImmutableExecutionDescriptor().getMajorCode());
        assertTrue(TestPlugin.EVENTS.toString(), TestPlugin.EVENTS.get(0).startsWith("DO Borrow " + pool + "#"));
        List<PoolInstanceInfo> running = rm.getRunningPoolsInfo(Arrays.asList(id(pool)));
        assertEquals(1, running.size());
        assertEquals(PoolState.RUNNING, running.get(0).status.getPoolState());
        // Once the task has ended no connection is active, so the borrowed one went back to the
        // pool.
        assertEquals(Long.valueOf(0), running.get(0).status.getActiveConnCount());
        try {
            rm.deletePool(id(pool));
            fail("deleted a running pool");
        } catch (PoolRunningException expected) {
        }

        ExecutorService client = Executors.newSingleThreadExecutor();
        // With max 1, the holder keeps the only connection for 1500. The next borrow starts 300
        // later and may wait only 500, so it fails with Exhausted while the holder still succeeds.
        Future<ActivationResult> holder = client.submit(() -> borrow(pool, "1500"));
        Thread.sleep(300);
        assertTrue(description(borrow(pool, "10")).contains("Exhausted"));
        assertEquals(0, holder.get(10, TimeUnit.SECONDS).getImmutableExecutionDescriptor().getMajorCode());
        client.shutdown();

        rm.suspendPool(id(pool), "test");
        assertEquals(PoolState.SUSPENDED, rm.getRunningPoolsInfo(Arrays.asList(id(pool))).get(0).status.getPoolState());
        rm.resumePool(id(pool), "test");
        assertEquals(0, borrow(pool, "10").getImmutableExecutionDescriptor().getMajorCode());
        try {
            // A limit of 0, below the current one, is refused on a running pool, while raising the
            // limit to 2 is accepted.
            rm.setPoolConfiguration(config(pool, 0));
            fail("lowered the connection limit of a running pool");
        } catch (PoolIllegalConfigurationChangeException expected) {
        }
        rm.setPoolConfiguration(config(pool, 2));
        rm.stopPool(id(pool));
        PoolState state = null;
        // Stopping is polled every 100 for up to 50 tries until the state reads STOPPED.
        for (int i = 0; i < 50 && state != PoolState.STOPPED; i++, Thread.sleep(100)) {
            state = rm.getRunningPoolsInfo(Arrays.asList(id(pool))).get(0).status.getPoolState();
        }
        assertEquals(PoolState.STOPPED, state);
        // Unlike the attempt above, deletion is accepted once the pool is stopped and
        // unregistered.
        rm.unregisterPool(id(pool));
        rm.deletePool(id(pool));
    }
}
