/*
 * Starts one resource manager service inside the test JVM, lazily and once, and hands out its RMI
 * stub. The first get writes the test PAR and a configuration derived from the shipped resmgr.xml,
 * starts RMServer, looks it up and resumes it through KeepAlive. writePAR, writeConfig and
 * freePort are also used by the tests that run the service as a separate process.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.resmgr.rmi.HPIAResourceManager;
import com.hp.ov.activator.wfm.KeepAlive;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.Naming;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * The service of the tests, started once per test run as RMServer starts it, on a free port, with the
 * shipped configuration (its var folder under target/it) and the test PAR, then resumed by the
 * keep-alive stand-in.
 */
public class TestService {
    public static final File DIR = new File("target/it");
    /**
     * Set by the first get and read by tests that edit the port in the configuration.
     */
    public static int port;
    private static HPIAResourceManager rm;

    static {
        // Runs at class load, before any get, so JNDI lookups in this JVM resolve through
        // Simple-JNDI files under stubs/jboss/jndi with slash-separated names.
        System.setProperty("JBOSS_HOME", "stubs/jboss");
        System.setProperty("activator.dir.config", "src/main/config");
        System.setProperty("java.naming.factory.initial", "org.osjava.sj.SimpleContextFactory");
        System.setProperty("org.osjava.sj.root", "stubs/jboss/jndi");
        System.setProperty("org.osjava.sj.delimiter", "/");
        System.setProperty("jndi.syntax.separator", "/");
    }

    /** Writes the test PAR (par.xml, a script and the test plug-in) to a file. */
    public static File writePAR(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file.toPath()))) {
            // Each pair is the entry name inside the jar and the file it is read from; the class
            // files come from target/test-classes, so the test classes must be compiled before
            // this runs.
            String[][] entries = { { "par.xml", "src/test/resources/testpar/par.xml" },
                                   { "scripts/hello.sh", "src/test/resources/testpar/scripts/hello.sh" },
                                   { "com/hp/ov/activator/resmgr/it/TestPlugin.class", "target/test-classes/com/hp/ov/activator/resmgr/it/TestPlugin.class" },
                                   { "com/hp/ov/activator/resmgr/it/TestConnectionFactory.class", "target/test-classes/com/hp/ov/activator/resmgr/it/TestConnectionFactory.class" },
                                   { "com/hp/ov/activator/resmgr/it/TestConnectionFactory$TestConnection.class", "target/test-classes/com/hp/ov/activator/resmgr/it/TestConnectionFactory$TestConnection.class" } };
            for (String[] e : entries) {
                jar.putNextEntry(new JarEntry(e[0]));
                jar.write(Files.readAllBytes(Paths.get(e[1])));
            }
        }
        return file;
    }

    /** Writes the shipped resmgr.xml with this port and var folder, and the test's additions. */
    public static File writeConfig(File dir, int port, String additions) throws Exception {
        // Plain text replacements on the shipped file: a replacement whose target text is absent
        // leaves the file as it was, so the shipped file must keep port 9223 and the var and
        // var/log element values exactly as written.
        String xml = new String(Files.readAllBytes(Paths.get("src/main/config/resmgr.xml")), StandardCharsets.UTF_8)
            .replace("<Port>9223</Port>", "<Port>" + port + "</Port>")
            .replace(">var<", ">" + new File(dir, "var").getPath() + "<")
            .replace(">var/log<", ">" + new File(dir, "var/log").getPath() + "<")
            .replace("</ResourceManager>", additions + "</ResourceManager>");
        File file = new File(dir, "resmgr.xml");
        dir.mkdirs();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes on return so the service can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** @return the running service, started and resumed on the first call */
    public static synchronized HPIAResourceManager get() throws Exception {
        // Together with synchronized, this check makes tests that call concurrently share one
        // start.
        if (rm == null) {
            port = freePort();
            writePAR(new File(DIR, "var/par/test.par"));
            RMServer server = new RMServer();
            File config = writeConfig(DIR, port, "<DisableAtomicTask>Off</DisableAtomicTask>"
                + "<PluginLogs><SpecificPlugin><namespace>GLOBAL</namespace><name>test</name><log_level>DEBUG</log_level>"
                + "<log_directory>" + new File(DIR, "var/plugin-log").getPath() + "</log_directory></SpecificPlugin></PluginLogs>");
            // SaveOldTransactions is switched on here; TransactionToolsTest expects committed
            // transactions to be listed as completed.
            Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)
                .replace("<SaveOldTransactions>false", "<SaveOldTransactions>true").getBytes(StandardCharsets.UTF_8));
            server.setPropertiesFile(config.getPath());
            server.start();
            // Looked up only after start has returned.
            rm = (HPIAResourceManager) Naming.lookup("//localhost:" + port + "/HPIAResourceManager");
            KeepAlive.main(new String[] { "-port", Integer.toString(port), "resume" });
        }
        return rm;
    }
}
