/*
 * Holds the settings of one connection provider of a pool: the owning plug-in and pool names, its
 * instance name, its connection limit and timeouts, the connection factory with its parameter
 * string, and the timeouts of the provider's operations. Every field is a String, Long or long, so
 * the copy constructor's field-by-field copy gives a fully independent object. isUnlimited is the
 * test that PoolConfigurationDescriptor.isUnlimited applies to each provider.
 */
package com.hp.ov.activator.pooling.data;

import java.io.Serializable;

/**
 * The configuration of one connection provider (sub-pool) of a pool: its
 * connection limit (negative: unlimited), connection timeouts, the connection
 * factory and its parameters, and the timeouts of the provider's operations
 * (negative: the pool manager's defaults).
 */
public class PoolConnectionProviderConfigurationDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * plugInName, poolName and connProviderInstance must match the pool and be non-empty for
     * PoolConfigurationDescriptor.validate to accept the provider.
     */
    private String plugInName;
    private String poolName;
    private String connProviderInstance;
    /**
     * Defaults to -1, so a newly built provider counts as unlimited until a limit is set.
     */
    private Long maxConnections = -1L;
    /**
     * The boxed timeouts can be set to null as well as to a number, and their getters then return
     * null.
     */
    private Long idleConnTimeout = -1L;
    private Long inUseConnTimeout = -1L;
    private String description;
    private String providerParameters;
    private String connectionFactory;
    /**
     * The operation timeouts are primitive longs and cannot be null; each defaults to -1.
     */
    private long initTOut = -1;
    private long creationTOut = -1;
    private long verificationTOut = -1;
    private long cleanDestructionTOut = -1;
    private long forcedDestructionTOut = -1;
    private long cleanupDelay = -1;

    public PoolConnectionProviderConfigurationDescriptor() {
    }

    /**
     * Each of the fifteen instance fields is copied here; a new field must be added here too, or
     * copies will lose it.
     */
    public PoolConnectionProviderConfigurationDescriptor(PoolConnectionProviderConfigurationDescriptor o) {
        plugInName = o.plugInName;
        poolName = o.poolName;
        connProviderInstance = o.connProviderInstance;
        maxConnections = o.maxConnections;
        idleConnTimeout = o.idleConnTimeout;
        inUseConnTimeout = o.inUseConnTimeout;
        description = o.description;
        providerParameters = o.providerParameters;
        connectionFactory = o.connectionFactory;
        initTOut = o.initTOut;
        creationTOut = o.creationTOut;
        verificationTOut = o.verificationTOut;
        cleanDestructionTOut = o.cleanDestructionTOut;
        forcedDestructionTOut = o.forcedDestructionTOut;
        cleanupDelay = o.cleanupDelay;
    }

    public boolean isUnlimited() {
        // The null check comes first, so the unboxing in the comparison never sees null. Examples:
        // null or -1 give true; 0 gives false, a limit of zero; 5 gives false.
        return maxConnections == null || maxConnections < 0;
    }

    public String getPlugInName() { return plugInName; }
    public void setPlugInName(String plugInName) { this.plugInName = plugInName; }
    public String getPoolName() { return poolName; }
    public void setPoolName(String poolName) { this.poolName = poolName; }
    public String getConnProviderInstance() { return connProviderInstance; }
    public void setConnProviderInstance(String connProviderInstance) { this.connProviderInstance = connProviderInstance; }
    public Long getMaxConnections() { return maxConnections; }
    public void setMaxConnections(Long maxConnections) { this.maxConnections = maxConnections; }
    public Long getIdleConnTimeout() { return idleConnTimeout; }
    public void setIdleConnTimeout(Long idleConnTimeout) { this.idleConnTimeout = idleConnTimeout; }
    public Long getInUseConnTimeout() { return inUseConnTimeout; }
    public void setInUseConnTimeout(Long inUseConnTimeout) { this.inUseConnTimeout = inUseConnTimeout; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getProviderParameters() { return providerParameters; }
    public void setProviderParameters(String providerParameters) { this.providerParameters = providerParameters; }
    public String getConnectionFactory() { return connectionFactory; }
    public void setConnectionFactory(String connectionFactory) { this.connectionFactory = connectionFactory; }
    public long getInitTOut() { return initTOut; }
    public void setInitTOut(long initTOut) { this.initTOut = initTOut; }
    public long getCreationTOut() { return creationTOut; }
    public void setCreationTOut(long creationTOut) { this.creationTOut = creationTOut; }
    public long getVerificationTOut() { return verificationTOut; }
    public void setVerificationTOut(long verificationTOut) { this.verificationTOut = verificationTOut; }
    public long getCleanDestructionTOut() { return cleanDestructionTOut; }
    public void setCleanDestructionTOut(long cleanDestructionTOut) { this.cleanDestructionTOut = cleanDestructionTOut; }
    public long getForcedDestructionTOut() { return forcedDestructionTOut; }
    public void setForcedDestructionTOut(long forcedDestructionTOut) { this.forcedDestructionTOut = forcedDestructionTOut; }
    public long getCleanupDelay() { return cleanupDelay; }
    public void setCleanupDelay(long cleanupDelay) { this.cleanupDelay = cleanupDelay; }
}
