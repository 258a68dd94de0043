/*
 * Records that a pool, named by plug-in and pool name, is registered on a resource manager node.
 * All three fields start null, and nothing here checks them.
 */
package com.hp.ov.activator.pooling.data;

import java.io.Serializable;

/**
 * The registration of a pool on a node of the cluster.
 */
public class PoolRegistrationDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private String plugInName;
    private String poolName;
    private String resMgrNodeName;

    public String getPlugInName() { return plugInName; }
    public void setPlugInName(String plugInName) { this.plugInName = plugInName; }
    public String getPoolName() { return poolName; }
    public void setPoolName(String poolName) { this.poolName = poolName; }
    public String getResMgrNodeName() { return resMgrNodeName; }
    public void setResMgrNodeName(String resMgrNodeName) { this.resMgrNodeName = resMgrNodeName; }
}
