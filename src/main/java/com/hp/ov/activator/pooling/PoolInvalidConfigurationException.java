/*
 * Signals a pool configuration that fails its checks, and PoolConfigurationDescriptor.validate
 * throws it. Every constructor passes INVALID_CONFIGURATION_REASON, so getReason returns 200 for
 * it whatever the message or cause.
 */
package com.hp.ov.activator.pooling;

/**
 * A pool configuration that cannot be used.
 */
public class PoolInvalidConfigurationException extends PoolingException {
    private static final long serialVersionUID = 1L;

    public static final long INVALID_CONFIGURATION_REASON = 200;

    public PoolInvalidConfigurationException(String message) {
        super(INVALID_CONFIGURATION_REASON, message);
    }

    public PoolInvalidConfigurationException(Throwable cause) {
        super(INVALID_CONFIGURATION_REASON, cause);
    }

    public PoolInvalidConfigurationException(String message, Throwable cause) {
        super(INVALID_CONFIGURATION_REASON, message, cause);
    }
}
