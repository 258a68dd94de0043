package com.hp.ov.activator.servicebuilder.model;

/**
 * One atomic task that a PAR declares, with its lock settings.
 */
public class PAR {
    private final String namespace;
    private final String name;
    private final int lockCount;
    private final int[] lockingArgs;

    /**
     * @param lockingArgs the positions of the task's parameters that make its lock,
     *                    counted from 1; null for a task that takes no lock
     */
    public PAR(String namespace, String name, int lockCount, int[] lockingArgs) {
        this.namespace = namespace;
        this.name = name;
        this.lockCount = lockCount;
        this.lockingArgs = lockingArgs;
    }

    public boolean getNoLock() {
        return lockingArgs == null;
    }

    public int getLockCount() {
        return lockCount;
    }

    public int[] getLockingArgs() {
        return lockingArgs;
    }

    /** @return the task's full name, namespace.name */
    public String toString() {
        return namespace + "." + name;
    }
}
