/*
 * Records one state an administrator set on a pool, with its reason, keyed by plug-in and pool
 * name. PoolConfigurationDescriptor keeps a list of these and deep-copies them through the copy
 * constructor.
 */
package com.hp.ov.activator.pooling.data;

import java.io.Serializable;

/**
 * A state that an administrator set on a pool (a PoolState name) and its reason.
 */
public class PoolStateDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private String plugInName;
    private String poolName;
    /**
     * A plain string: nothing here checks that it names a PoolState constant.
     */
    private String state;
    private String reason;

    public PoolStateDescriptor() {
    }

    public PoolStateDescriptor(PoolStateDescriptor other) {
        // All four fields are immutable strings, so this copy is fully independent.
        this.plugInName = other.plugInName;
        this.poolName = other.poolName;
        this.state = other.state;
        this.reason = other.reason;
    }

    public String getPlugInName() { return plugInName; }
    public void setPlugInName(String plugInName) { this.plugInName = plugInName; }
    public String getPoolName() { return poolName; }
    public void setPoolName(String poolName) { this.poolName = poolName; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
}
