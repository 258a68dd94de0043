/*
 * Checks PARContextImpl against a plug-in archive that TestService writes: caching of command
 * output, running scripts packed in the archive, saving and reading back data, and encryption with
 * a key file. Each test builds its own context through context(). Two tests change system
 * properties: the cache expiration and the config directory.
 */
package com.hp.ov.activator.resmgr.par;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.ov.activator.log.HPIALogger;
import com.hp.ov.activator.resmgr.kernel.TestService;
import com.hp.ov.activator.util.EncryptDecryptException;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

/** The rules of the plug-in context that the jobs rest on. */
public class PARContextImplTest {
    /**
     * Each call makes a new temporary directory. The logger is started before the context is
     * built, and the archive is written into that directory as test.par.
     */
    private static PARContextImpl context() throws Exception {
        File dir = Files.createTempDirectory("ctx").toFile();
        HPIALogger log = new HPIALogger();
        log.setDirectory(dir);
        log.setModule("resmgr");
        log.start();
        return new PARContextImpl("GLOBAL", "test", "1.0", TestService.writePAR(new File(dir, "test.par")), "1--", "1",
                                  null, null, null, null, null, log, null);
    }

    @Test
    public void commandResultsAreCachedExceptInUndo() throws Exception {
        // The cache expiration is set before the context is made and any command runs, so the
        // repeated command below can be answered from the cache.
        System.setProperty("hpia.cache_expiration", "60000");
        PARContextImpl context = context();
        // date +%N prints nanoseconds, so two real runs practically never print the same text.
        // Equal output therefore means the second result came from the cache.
        String[] args = { "+%N" };
        String first = context.executeCommand("date", (String) null, args, false).stdout;
        assertEquals(first, context.executeCommand("date", (String) null, args, false).stdout);
        // With the last argument true, the undo case, the cache is not used and date runs again.
        assertNotEquals(first, context.executeCommand("date", (String) null, args, true).stdout);
        // The cache key is the command and its arguments joined by a space. Once that key is
        // removed, the next call runs date again.
        context.removeFromCache("date +%N");
        assertNotEquals(first, context.executeCommand("date", (String) null, args, false).stdout);
    }

    @Test
    public void scriptsRunFromThePAR() throws Exception {
        // hello.sh is read from the archive written by context(). It must print hello, its
        // argument and a newline.
        assertEquals("hello you\n", context().executeScript("hello.sh", (String) null, new String[] { "you" }).stdout);
    }

    @Test
    public void savedDataIsReadBackAtAnOffset() throws Exception {
        TestService.get();
        PARContextImpl context = context();
        String id = context.saveData("bytes", 5, "abcde".getBytes(), 0, "n", "test", "t");
        // Offset 1 and length 3 of abcde select b, c and d.
        assertArrayEquals("bcd".getBytes(), context.readData(id, 1, 3));
        String objectId = context.saveData("object", (Object) "text", "n", "test", "t");
        // Integer.MAX_VALUE as the length reads the stored object whole.
        assertEquals("text", context.readDataAsObject(objectId, 0, Integer.MAX_VALUE));
    }

    @Test
    public void encryptsWithTheKeyFileAndRefusesWithoutIt() throws Exception {
        File config = Files.createTempDirectory("conf").toFile();
        // The old value is put back in the finally block, so later tests see the original config
        // directory.
        String saved = System.getProperty("activator.dir.config");
        System.setProperty("activator.dir.config", config.getPath());
        try {
            PARContextImpl context = context();
            try {
                // The new config directory holds no resmgr.key yet, so encryption must fail with
                // EncryptDecryptException.
                context.encrypt("secret");
                fail("encrypted without a key");
            } catch (EncryptDecryptException expected) {
            }
            // Writes the Base64 text of a 16-byte key. The same context now encrypts, so the key
            // file is looked up when encrypt is called, not when the context is built.
            Files.write(new File(config, "resmgr.key").toPath(), Base64.getEncoder().encode(new byte[16]));
            String cipher = context.encrypt("secret");
            assertTrue(!cipher.contains("secret"));
            assertEquals("secret", context.decrypt(cipher));
        } finally {
            System.setProperty("activator.dir.config", saved);
        }
    }
}
