package com.hp.ov.activator.util;

/**
 * A monitor that a thread waits on while it is blocked.
 */
public class Lock {
    private boolean blocked = true;

    public synchronized boolean isBlocked() {
        return blocked;
    }

    public synchronized void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
