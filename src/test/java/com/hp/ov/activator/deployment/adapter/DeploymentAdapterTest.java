/*
 * Each test builds a fresh temporary var directory, starts a logger in its log folder and
 * constructs a DeploymentAdapter over it. The tests then check task lookup, reuse of a task
 * instance once it is given back, pickup of a PAR dropped into the par folder after a poll, and
 * version ordering.
 */
package com.hp.ov.activator.deployment.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.ov.activator.deployment.repository.ServiceActivationBean;
import com.hp.ov.activator.log.HPIALogger;
import com.hp.ov.activator.resmgr.kernel.TestService;
import com.hp.ov.activator.servicebuilder.model.PAR;

import java.io.File;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

/** PARs of VARDirectory/par, as ResMgr looks their tasks up. */
public class DeploymentAdapterTest {
    /**
     * A new temporary directory on each call keeps the tests from sharing any deployed PAR.
     */
    private static DeploymentAdapter adapter() throws Exception {
        File var = Files.createTempDirectory("var").toFile();
        TestService.writePAR(new File(var, "par/test.par"));
        return adapter(var, false);
    }

    private static DeploymentAdapter adapter(File var, boolean enableVersioning) throws Exception {
        HPIALogger log = new HPIALogger();
        log.setDirectory(new File(var, "log"));
        log.setModule("resmgr");
        log.start();
        return new DeploymentAdapter(var, log, false, enableVersioning, null, null);
    }

    private static Object[] lookUp(DeploymentAdapter adapter, String task) throws Exception {
        // The result is null when the task is not found. Otherwise the tests read index 0 as the
        // bare task name, 2 as the PAR, 3 as the instance and 5 as the Cacheable to give back.
        return adapter.getPARAndInstanceForAS(task, "1--", null, null, null, null, null, "1");
    }

    @Test
    public void findsTasksByFullAndBareNameWithTheirLocks() throws Exception {
        DeploymentAdapter adapter = adapter();
        Object[] sleep = lookUp(adapter, "GLOBAL.Sleep");
        assertEquals("Sleep", sleep[0]);
        PAR par = (PAR) sleep[2];
        assertEquals("GLOBAL.Sleep", par.toString());
        // The lock of Sleep is made from its first parameter (positions count from 1), with a lock
        // count of 1.
        assertArrayEquals(new int[] { 1 }, par.getLockingArgs());
        assertEquals(1, par.getLockCount());
        assertTrue(((PAR) lookUp(adapter, "Echo")[2]).getNoLock());
        assertNull(lookUp(adapter, "Nope"));
        // The bare name Echo is found, but a wrong namespace in front of it gives null.
        assertNull(lookUp(adapter, "OTHER.Echo"));
    }

    @Test
    public void reusesAnInstanceGivenBack() throws Exception {
        DeploymentAdapter adapter = adapter();
        Object[] first = lookUp(adapter, "Echo");
        Object[] second = lookUp(adapter, "Echo");
        // Two lookups made without giving anything back yield two distinct instances.
        assertNotSame(first[3], second[3]);
        adapter.putCachedObject((Cacheable) first[5]);
        // Once the instance is given back, a lookup of a different task, Fail, receives that same
        // object.
        assertSame(first[3], lookUp(adapter, "Fail")[3]);
    }

    @Test
    public void findsAPARDroppedIntoTheFolderOnceThePollIntervalHasPassed() throws Exception {
        // setProperty returns the previous value, which the finally block puts back; "0" is used
        // when there was none.
        String interval = System.setProperty("hpia.plugin_monitor_poll_interval", "500");
        try {
            File var = Files.createTempDirectory("var").toFile();
            adapter(var, false);
            TestService.writePAR(new File(var, "par/test.par"));
            // Directly after the drop the plug-in is unknown (-1). After 600 ms, more than the 500
            // ms interval, it has id 0.
            assertEquals(-1, new ServiceActivationBean().fetchPluginIdByName("test", "GLOBAL"));
            Thread.sleep(600);
            assertEquals(0, new ServiceActivationBean().fetchPluginIdByName("test", "GLOBAL"));
        } finally {
            System.setProperty("hpia.plugin_monitor_poll_interval", interval == null ? "0" : interval);
        }
    }

    @Test
    public void versioningDeploysTheNewestVersionNumerically() throws Exception {
        File var = Files.createTempDirectory("var").toFile();
        TestService.writePAR(new File(var, "par/test.par"));
        // A numeric comparison ranks 1.10 above 1.9 because 10 > 9, whereas a string comparison
        // would rank "1.9" higher because '9' > '1'.
        for (String version : new String[] { "1.9", "1.10" }) {
            try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(new File(var, "par/v" + version + ".par").toPath()))) {
                jar.putNextEntry(new JarEntry("par.xml"));
                jar.write(("<par name=\"versioned\" version=\"" + version + "\" class=\"x\"/>").getBytes());
            }
        }
        adapter(var, true);
        String deployed = null;
        for (DeploymentAdapter.DeployedPAR par : DeploymentAdapter.getDeployedPARs()) {
            // The loop keeps the version of the last deployed PAR named versioned, or null if
            // there is none.
            deployed = par.name.equals("versioned") ? par.version : deployed;
        }
        assertEquals("1.10", deployed);
    }
}
