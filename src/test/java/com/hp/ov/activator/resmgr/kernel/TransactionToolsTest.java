/*
 * Creates one open and one committed transaction on the shared service, then runs
 * ViewTransactionState and RemoveCompletedTransactionStates as child processes against
 * src/main/config and checks their printed output. A second test runs a query through the
 * service's database thread.
 */
package com.hp.ov.activator.resmgr.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.activator.resmgr.XidSerial;
import com.hp.ov.activator.resmgr.rmi.HPIAResourceManager;

import java.io.File;
import java.sql.ResultSet;

import org.junit.Test;

/** ViewTransactionState and RemoveCompletedTransactionStates on transactions that the service stored. */
public class TransactionToolsTest {
    private static String view(String... args) throws Exception {
        return ServiceProcessTest.output(new File("src/main/config"), ViewTransactionState.class.getName(), args);
    }

    /**
     * Starts a transaction that uses its id as job id and runs Echo in it, leaving it unended so
     * the caller decides how it finishes.
     */
    private static XidSerial transaction(HPIAResourceManager rm, int id, String param) throws Exception {
        XidSerial xid = new XidSerial(id, null, null);
        rm.start(xid, 0);
        rm.executeAtomicTask(xid, "Echo", new String[] { param }, false, Integer.toString(id), "wf", "-1", "", "", "", "");
        return xid;
    }

    @Test
    public void listsStoredTransactionsAndRemovesOnlyCompletedOnes() throws Exception {
        HPIAResourceManager rm = TestService.get();
        // Varies the job ids between runs against the same database: when the clock in
        // milliseconds leaves 12345 modulo 90000, the ids are 892445 and 892446; the range is
        // 880100 to 970099.
        int open = 880100 + (int) (System.currentTimeMillis() % 90000);
        XidSerial openXid = transaction(rm, open, "open");
        XidSerial done = transaction(rm, open + 1, "done");
        rm.end(done, 0);
        rm.commit(done, true);
        try {
            String listing = view("-jobId", Integer.toString(open));
            assertTrue(listing, listing.contains("JOBID: " + open) && listing.contains("Echo(open)") && listing.contains("TRANSACTION STATE: ACTIVE"));
            String completed = view("-listCompleted");
            assertTrue(completed, completed.contains("JOBID: " + (open + 1)) && completed.contains("Echo(done)"));
            String refused = view("-jobId", "abc");
            assertTrue(refused, refused.contains("Job ID should not contain non-numeric data"));

            String removed = ServiceProcessTest.output(new File("src/main/config"), RemoveCompletedTransactionStates.class.getName(), "-dbUser", "resmgr", "-dbPassword", "resmgr");
            assertTrue(removed, removed.contains("Removed"));
            assertFalse(view("-listCompleted").contains("Echo(done)"));
            assertTrue(view("-listActive").contains("Echo(open)"));
        } finally {
            // Ends and rolls back the open transaction so it does not stay active for later runs.
            rm.end(openXid, 0);
            rm.rollback(openXid);
        }
    }

    @Test
    public void databaseModuleQueryRowsAreReadable() throws Exception {
        TestService.get();
        // 41 + 1 makes the test check a computed value, 42, read back through the ResultSet.
        ResultSet rs = RMServer.getDBThread().executeQuery("SELECT 41 + 1");
        assertTrue(rs.next());
        assertEquals(42, rs.getInt(1));
    }
}
