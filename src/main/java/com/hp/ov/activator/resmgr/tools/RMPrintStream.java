package com.hp.ov.activator.resmgr.tools;

import java.io.PrintStream;

/**
 * The print stream that the service puts on System.out and System.err: each line
 * is prefixed with its type, such as "output" or "error", once the type is set.
 */
public class RMPrintStream extends PrintStream {
    private volatile String type;

    public RMPrintStream(PrintStream out, String type) {
        super(out, true);
        this.type = type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void println(String x) {
        super.println(type == null ? x : "[" + type + "] " + x);
    }

    public void println(Object x) {
        println(String.valueOf(x));
    }
}
