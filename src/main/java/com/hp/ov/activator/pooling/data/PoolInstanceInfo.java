package com.hp.ov.activator.pooling.data;

import java.io.Serializable;

/**
 * The configuration and the status of a pool running on a node.
 */
public class PoolInstanceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public PoolConfigurationDescriptor config;
    public PoolStatusDescriptor status;
}
