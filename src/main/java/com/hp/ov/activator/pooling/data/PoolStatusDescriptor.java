/*
 * Holds a pool's running status: its state, its active and maximum connection counts, the request
 * counts of its internal and suspended queues, and the last release time. The copy constructor
 * gives a snapshot that is independent of the original.
 */
package com.hp.ov.activator.pooling.data;

import com.hp.ov.activator.pooling.PoolState;

import java.io.Serializable;
import java.util.GregorianCalendar;

/**
 * The running status of a pool: its state, its connection and request counts and
 * the time of its last release.
 */
public class PoolStatusDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until set, while the counters start at 0.
     */
    private PoolState poolState;
    private Long activeConnCount = 0L;
    private Long maxConnCount = 0L;
    private Long internalQueueReqCount = 0L;
    private Long suspendedQueueReqCount = 0L;
    private GregorianCalendar lastReleaseTime;

    public PoolStatusDescriptor() {
    }

    public PoolStatusDescriptor(PoolStatusDescriptor other) {
        this.poolState = other.poolState;
        this.activeConnCount = other.activeConnCount;
        this.maxConnCount = other.maxConnCount;
        this.internalQueueReqCount = other.internalQueueReqCount;
        this.suspendedQueueReqCount = other.suspendedQueueReqCount;
        // The calendar is the one mutable field, so it is cloned; the enum and the Longs are
        // shared because they are immutable.
        this.lastReleaseTime = other.lastReleaseTime == null ? null : (GregorianCalendar) other.lastReleaseTime.clone();
    }

    public PoolState getPoolState() { return poolState; }
    public void setPoolState(PoolState poolState) { this.poolState = poolState; }
    public Long getActiveConnCount() { return activeConnCount; }
    public void setActiveConnCount(Long activeConnCount) { this.activeConnCount = activeConnCount; }
    public Long getMaxConnCount() { return maxConnCount; }
    public void setMaxConnCount(Long maxConnCount) { this.maxConnCount = maxConnCount; }
    public Long getInternalQueueReqCount() { return internalQueueReqCount; }
    public void setInternalQueueReqCount(Long internalQueueReqCount) { this.internalQueueReqCount = internalQueueReqCount; }
    public Long getSuspendedQueueReqCount() { return suspendedQueueReqCount; }
    public void setSuspendedQueueReqCount(Long suspendedQueueReqCount) { this.suspendedQueueReqCount = suspendedQueueReqCount; }
    /**
     * Unlike the copy constructor, the getter and setter share the calendar instance, so changing
     * it through either one alters this status.
     */
    public GregorianCalendar getLastReleaseTime() { return lastReleaseTime; }
    public void setLastReleaseTime(GregorianCalendar lastReleaseTime) { this.lastReleaseTime = lastReleaseTime; }
}
