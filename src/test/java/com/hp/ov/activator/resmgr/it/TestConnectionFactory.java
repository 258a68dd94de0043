/*
 * Supplies the test plug-in's pool with in-memory connections whose only content is a name built
 * from the provider parameters given to init and a counter.
 */
package com.hp.ov.activator.resmgr.it;

import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.pooling.Connection;
import com.hp.ov.activator.resmgr.pooling.ConnectionFactory;

import java.util.concurrent.atomic.AtomicInteger;

/** The connection factory of the test plug-in: plain in-memory connections, named after the provider's parameters and numbered. */
public class TestConnectionFactory implements ConnectionFactory {
    /**
     * Static, so numbering runs on across every factory in the JVM: a factory with parameters "p"
     * yields "p#1" and "p#2", and a second factory then starts at 3.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();
    private String providerParameters;

    /** An in-memory connection: its name. */
    public static class TestConnection implements Connection {
        public final String name;

        TestConnection(String name) {
            this.name = name;
        }

        public void destroyCleanly() { }
        public void verify() { }
        public void destroyForcefully() { }
        public <T> T unwrap(Class<T> clazz) {
            // The cast throws ClassCastException for any type the connection is not.
            return clazz.cast(this);
        }
    }

    public void init(PARContext context, String providerParameters) {
        this.providerParameters = providerParameters;
    }

    public Connection create() {
        return new TestConnection(providerParameters + "#" + COUNT.incrementAndGet());
    }
}
