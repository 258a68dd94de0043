package com.hp.ov.activator.pooling;

/**
 * The states of a pool on a node.
 */
public enum PoolState {
    RUNNING, SUSPENDED, STOPPING, STOPPED, KILLING
}
