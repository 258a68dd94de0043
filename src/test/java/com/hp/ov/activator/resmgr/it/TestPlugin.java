package com.hp.ov.activator.resmgr.it;

import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.par.PARPlugin;
import com.hp.ov.activator.resmgr.pooling.Connection;

import java.util.List;
import java.util.Vector;

/**
 * The plug-in of the test PAR (and of the README's example): each task logs and records what it did.
 */
public class TestPlugin extends PARPlugin {
    /** "<action> <task> <params>" of each call, in order */
    public static final List<String> EVENTS = new Vector<String>();

    private ExecutionDescriptor record(int action, String task, String param) {
        // Any action other than DO_AND_CHECK or UNDO_AND_CHECK is recorded as "DONE".
        String event = (action == DO_AND_CHECK ? "DO" : action == UNDO_AND_CHECK ? "UNDO" : "DONE") + " " + task + " " + param;
        EVENTS.add(event);
        context.logInfo(event);
        return new ExecutionDescriptor(0, event);
    }

    /** Uploads its parameter and asks for DONE. */
    public ExecutionDescriptor task_Echo(int action, String p) {
        if (action == DO_AND_CHECK) {
            // The upload and the DONE request happen only in DO.
            context.uploadData("echo", p);
            context.setDoneRequested();
        }
        return record(action, "Echo", p);
    }

    /** Fails in DO. */
    public ExecutionDescriptor task_Fail(int action, String p) {
        // The returned descriptor is dropped; only the event recorded matters here.
        record(action, "Fail", p);
        return action == DO_AND_CHECK ? new ExecutionDescriptor(1, "Fail " + p + " failed") : new ExecutionDescriptor(0, "ok");
    }

    /** Locked on its first parameter: sleeps for the milliseconds of its second in DO. */
    public ExecutionDescriptor task_Sleep(int action, String key, String millis) throws InterruptedException {
        // Start and end are recorded separately so tests can see whether runs under one lock
        // overlap.
        record(action, "Sleep", key + " " + millis + " start");
        if (action == DO_AND_CHECK) {
            // A non-numeric millis throws NumberFormatException.
            Thread.sleep(Long.parseLong(millis));
        }
        return record(action, "Sleep", key + " " + millis + " end");
    }

    /** As Sleep, with a lock count of 2. */
    public ExecutionDescriptor task_Sleep2(int action, String key, String millis) throws InterruptedException {
        // Same body as Sleep; only the lock count set for it in the configuration differs.
        return task_Sleep(action, key, millis);
    }

    /** Borrows a connection of a pool, holds it for the milliseconds given and gives it back. */
    public ExecutionDescriptor task_Borrow(int action, String pool, String millis) throws Exception {
        Connection connection = context.getConnection(pool);
        try {
            Thread.sleep(Long.parseLong(millis));
            // The connection's name is recorded so tests see which connection served the call.
            return record(action, "Borrow", connection.unwrap(TestConnectionFactory.TestConnection.class).name);
        } finally {
            // Released in finally so an interrupted sleep or a failed unwrap still returns the
            // connection to the pool.
            context.releaseConnection(connection);
        }
    }

    public String getConnectionFactory() {
        return TestConnectionFactory.class.getName();
    }

    /** Disabled in the tests' configuration: never called. */
    public ExecutionDescriptor task_Off(int action, String p) {
        return record(action, "Off", p);
    }
}
