/*
 * Holds a pool's settings: its owner plug-in and name, the pool and borrowing timeouts, and lists
 * of connection-provider configurations and administrator-set states. The copy constructor
 * duplicates each list element, so the copy can be changed without touching the original. validate
 * checks the names before use, and isUnlimited reports whether any provider lifts the connection
 * limit. The lists are the live ones: getters hand them out and setters store the caller's list as
 * it is.
 */
package com.hp.ov.activator.pooling.data;

import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The configuration of a pool of a plug-in: its timeouts, its connection
 * providers and the states an administrator set on it.
 */
public class PoolConfigurationDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private String plugInName;
    private String poolName;
    private Long poolTimeout = 0L;
    private Long borrowingTimeout = 0L;
    private String description;
    private List<PoolConnectionProviderConfigurationDescriptor> connectionProviderConfigurations = new ArrayList<PoolConnectionProviderConfigurationDescriptor>();
    private List<PoolStateDescriptor> states = new ArrayList<PoolStateDescriptor>();

    public PoolConfigurationDescriptor() {
    }

    /** A deep copy. */
    public PoolConfigurationDescriptor(PoolConfigurationDescriptor o) {
        // Strings and Longs are immutable, so sharing them is enough; only the list elements are
        // mutable, and those get copied.
        plugInName = o.plugInName;
        poolName = o.poolName;
        poolTimeout = o.poolTimeout;
        borrowingTimeout = o.borrowingTimeout;
        description = o.description;
        // Both lists of o must be non-null here, since a setter can replace them with null.
        for (PoolConnectionProviderConfigurationDescriptor c : o.connectionProviderConfigurations) {
            connectionProviderConfigurations.add(new PoolConnectionProviderConfigurationDescriptor(c));
        }
        for (PoolStateDescriptor s : o.states) {
            states.add(new PoolStateDescriptor(s));
        }
    }

    /** Checks that the pool and each of its connection providers are named after this pool. */
    public void validate() throws PoolInvalidConfigurationException {
        // Null and empty strings fail alike.
        if (plugInName == null || plugInName.length() == 0 || poolName == null || poolName.length() == 0) {
            throw new PoolInvalidConfigurationException("The plug-in name and the pool name are mandatory");
        }
        // An empty provider list passes. Example: pool orders.db with a provider named orders.db2
        // throws, and so does a provider named orders.db with an empty instance name.
        for (PoolConnectionProviderConfigurationDescriptor c : connectionProviderConfigurations) {
            if (!plugInName.equals(c.getPlugInName()) || !poolName.equals(c.getPoolName())
                || c.getConnProviderInstance() == null || c.getConnProviderInstance().length() == 0) {
                throw new PoolInvalidConfigurationException("Each connection provider of pool " + plugInName + "." + poolName
                                                            + " must be named after it and have an instance name");
            }
        }
    }

    /** @return whether a connection provider of the pool has no connection limit */
    public boolean isUnlimited() {
        // Returns true at the first provider with a null or negative maxConnections. Returns false
        // when the list is empty or every provider has a limit.
        for (PoolConnectionProviderConfigurationDescriptor c : connectionProviderConfigurations) {
            if (c.isUnlimited()) {
                return true;
            }
        }
        return false;
    }

    public String getPlugInName() { return plugInName; }
    public void setPlugInName(String plugInName) { this.plugInName = plugInName; }
    public String getPoolName() { return poolName; }
    public void setPoolName(String poolName) { this.poolName = poolName; }
    public Long getPoolTimeout() { return poolTimeout; }
    public void setPoolTimeout(Long poolTimeout) { this.poolTimeout = poolTimeout; }
    public Long getBorrowingTimeout() { return borrowingTimeout; }
    public void setBorrowingTimeout(Long borrowingTimeout) { this.borrowingTimeout = borrowingTimeout; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public List<PoolConnectionProviderConfigurationDescriptor> getConnectionProviderConfigurations() { return connectionProviderConfigurations; }
    /**
     * Stores the given list itself, so later changes the caller makes to it show here.
     */
    public void setConnectionProviderConfigurations(List<PoolConnectionProviderConfigurationDescriptor> connectionProviderConfigurations) { this.connectionProviderConfigurations = connectionProviderConfigurations; }
    public List<PoolStateDescriptor> getStates() { return states; }
    public void setStates(List<PoolStateDescriptor> states) { this.states = states; }
}
