/*
 * Checks RMConfiguration against the shipped resmgr.xml, and against copies broken by one text
 * substitution, each of which must be rejected with a message naming the problem.
 */
package com.hp.ov.activator.resmgr.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** resmgr.xml as RMConfiguration reads it through XMLHelper and XMLItem. */
public class RMConfigurationTest {
    @Test
    public void readsTheShippedConfiguration() throws Exception {
        // Relative path: the test must run from the project root.
        RMConfiguration c = RMConfiguration.getConfiguration(new File("src/main/config/resmgr.xml"));
        assertEquals(9223, c.getPort());
        assertEquals(2, c.getLogLevel());
        assertEquals("var/log", c.getLogDirectory());
        assertEquals("com.hp.ov.activator.resmgr.db.ResMgrJNDIDatabaseConnectionManager", c.getDatabaseClassName());
        assertEquals("java:/hpsa/jdbc/resmgrDB", c.getDatabaseParams().get("datasource_jndi_name"));
        assertEquals("/tmp", c.getDeployerParams().get("remote_directory"));
        assertEquals(5000, c.getPMConfiguration().getRedirectionRetrySleep());
    }

    /**
     * Writes the shipped configuration with port 1 and no additions into a new directory, replaces
     * every occurrence of from with to, and expects reading it to throw an exception whose message
     * contains the given text.
     */
    private static void refused(String from, String to, String message) throws Exception {
        File dir = Files.createTempDirectory("conf").toFile();
        File file = TestService.writeConfig(dir, 1, "");
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
        try {
            RMConfiguration.getConfiguration(file);
            fail("accepted " + to);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void refusesAnUnknownLogLevelOrAMissingDatabaseClass() throws Exception {
        refused("INFORMATIVE", "LOUD", "LOUD");
        // Emptying the ClassName element leaves the database manager without a class.
        refused("<ClassName>com.hp.ov.activator.resmgr.db.ResMgrJNDIDatabaseConnectionManager</ClassName>", "", "class name for the Database");
    }
}
