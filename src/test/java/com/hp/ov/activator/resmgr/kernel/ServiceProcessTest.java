/*
 * Runs the service and its command-line tools as child JVMs that share the test classpath and a
 * configuration under target/it-process, and talks to them through their output and RMI. A started
 * service is recognised by a line beginning with Ready; tools run to completion and their whole
 * output is returned. One test instead uses the in-process service of TestService to check that a
 * second start in the same JVM is refused.
 */
package com.hp.ov.activator.resmgr.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.XidSerial;
import com.hp.ov.activator.resmgr.rmi.HPIAResourceManager;
import com.hp.ov.activator.resmgr.rmi.ResMgrController;
import com.hp.ov.activator.wfm.KeepAlive;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The service as its own process, started as the README starts it: the controller, a second start, recovery after a kill. */
public class ServiceProcessTest {
    private static final File DIR = new File("target/it-process");

    /** Starts a program of the project, as the README runs it, with this configuration folder. */
    static Process java(File config, String mainClass, String... args) throws Exception {
        // Uses the running JVM's java binary and classpath, adds the stubs/jboss directory, points
        // both config properties at the given folder and points the var property at DIR/var.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path") + File.pathSeparator + "stubs/jboss", "-DJBOSS_HOME=stubs/jboss",
            "-Dactivator.dir.config=" + config.getPath(), "-DACTIVATOR_ETC_CONFIG=" + config.getPath(), "-Dactivator.dir.var=" + new File(DIR, "var"), mainClass));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so the one stream the callers read
        // carries both.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /** Starts the service and waits for its "Ready". */
    private static Process startService(File config) throws Exception {
        Process p = java(config.getParentFile(), RMServer.class.getName(), config.getPath());
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Reads until a Ready line; if the stream ends first, the child has closed its output and
        // the test fails.
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("Ready")) {
                return p;
            }
        }
        fail("the service did not start");
        return null;
    }

    /** @return the output of a program of the project */
    static String output(File config, String mainClass, String... args) throws Exception {
        Process p = java(config, mainClass, args);
        // Output is read to its end before waiting, so a child writing more than the pipe holds
        // cannot block; waitFor then allows at most 30 seconds.
        String out = new String(readAll(p), "UTF-8");
        p.waitFor(30, TimeUnit.SECONDS);
        return out;
    }

    private static String controller(File config, String command) throws Exception {
        return output(config.getParentFile(), ResMgrController.class.getName(), command);
    }

    private static byte[] readAll(Process p) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = p.getInputStream().read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    private static File config(int port) throws Exception {
        // Each call rewrites resmgr.xml for the given port, copies the shipped database
        // credentials beside it and puts the test PAR in var/par.
        File config = TestService.writeConfig(DIR, port, "");
        Files.copy(Paths.get("src/main/config/dbAccess.cfg"), new File(DIR, "dbAccess.cfg").toPath(), StandardCopyOption.REPLACE_EXISTING);
        TestService.writePAR(new File(DIR, "var/par/test.par"));
        return config;
    }

    @Test
    public void controllerReportsAndStopsTheService() throws Exception {
        File config = config(TestService.freePort());
        Process service = startService(config);
        String status = controller(config, "status");
        assertTrue(status, status.contains("Resource Manager is running, processing 0 transaction(s)."));
        // stop_blocking is expected to return only once the service reports itself stopped; its
        // process must then exit within 30 seconds.
        String stop = controller(config, "stop_blocking");
        assertTrue(stop, stop.contains("The Resource Manager is stopped."));
        assertTrue(service.waitFor(30, TimeUnit.SECONDS));
        assertTrue(controller(config, "status").contains("Resource Manager is either not running or is unreachable."));
    }

    @Test
    public void secondStartIsRefused() throws Exception {
        // The shared service is started in this JVM first, so a second RMServer start here must
        // throw.
        TestService.get();
        try {
            new RMServer().start();
            fail("started twice");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("the service has already started"));
        }
    }

    @Test
    public void openTransactionOfAKilledServiceIsRolledBackAtResume() throws Exception {
        int port = TestService.freePort();
        File config = config(port);
        Process service = startService(config);
        String portArg = Integer.toString(port);
        KeepAlive.main(new String[] { "-port", portArg, "resume" });
        HPIAResourceManager rm = (HPIAResourceManager) Naming.lookup("//localhost:" + port + "/HPIAResourceManager");
        XidSerial xid = new XidSerial(880001, null, null);
        // Opens transaction 880001 and runs Echo in it; the process is then killed without end or
        // commit, leaving the transaction open.
        rm.start(xid, 0);
        assertEquals(0, rm.executeAtomicTask(xid, "Echo", new String[] { "r" }, false, "880001", "wf", "-1", "", "", "", "")
                          .getImmutableExecutionDescriptor().getMajorCode());
        service.destroyForcibly().waitFor();

        service = startService(config);
        KeepAlive.main(new String[] { "-port", portArg, "resume" });
        String log = "";
        // Polls up to 50 times, 200 ms apart, about ten seconds in all; the sleep sits in the
        // update clause, so the first check runs at once. TestPlugin logs UNDO Echo r when the
        // task is undone.
        for (int i = 0; i < 50 && !log.contains("UNDO Echo r"); i++, Thread.sleep(200)) {
            log = "";
            for (File f : new File(DIR, "var/log").listFiles()) {
                log += new String(Files.readAllBytes(f.toPath()), "UTF-8");
            }
        }
        service.destroy();
        assertTrue(log, log.contains("UNDO Echo r"));
    }

    @Test
    public void discardEndsATaskWaitingForItsLock() throws Exception {
        int port = TestService.freePort();
        Process service = startService(config(port));
        try {
            KeepAlive.main(new String[] { "-port", Integer.toString(port), "resume" });
            HPIAResourceManager rm = (HPIAResourceManager) Naming.lookup("//localhost:" + port + "/HPIAResourceManager");
            Future<ActivationResult> waiter = null;
            // Two Sleep tasks on the same key: the first holds the lock for 3000 ms, and the
            // second, started 500 ms later, waits for it. Their job ids come out as 880204 and
            // 880202 from the lengths of the millisecond strings.
            for (String millis : new String[] { "3000", "10" }) {
                String[] args = { "discarded", millis };
                waiter = Executors.newSingleThreadExecutor().submit(() -> rm.executeAtomicTask("Sleep", args, false, "88020" + millis.length(), "wf", "-1", "", "", "", ""));
                Thread.sleep(500);
            }
            KeepAlive.main(new String[] { "-port", Integer.toString(port), "discard" });
            // waiter is the second, waiting task; discard must end it within ten seconds with
            // minor code 3.
            assertEquals(3, waiter.get(10, TimeUnit.SECONDS).getImmutableExecutionDescriptor().getMinorCode());
        } finally {
            service.destroy();
        }
    }
}
