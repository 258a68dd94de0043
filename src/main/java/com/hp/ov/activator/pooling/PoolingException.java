/*
 * A checked exception that carries a numeric reason code alongside the usual message and cause.
 * Each constructor sets the reason, and subclasses such as PoolInvalidConfigurationException fix
 * it to their own constant.
 */
package com.hp.ov.activator.pooling;

/**
 * The base of the pool failures, each with the number of its reason.
 */
public class PoolingException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final long UNKNOWN_REASON = 0;

    /**
     * Set once; UNKNOWN_REASON (0) is there for failures without a specific reason.
     */
    private final long reason;

    public PoolingException(long reason) {
        this.reason = reason;
    }

    public PoolingException(long reason, String message) {
        super(message);
        this.reason = reason;
    }

    public PoolingException(long reason, Throwable cause) {
        super(cause);
        this.reason = reason;
    }

    public PoolingException(long reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public long getReason() {
        return reason;
    }
}
