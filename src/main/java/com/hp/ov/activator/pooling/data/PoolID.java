package com.hp.ov.activator.pooling.data;

import java.io.Serializable;

/**
 * Names a pool: the plug-in that owns it and its name.
 */
public class PoolID implements Serializable {
    private static final long serialVersionUID = 1L;

    public String plugInName;
    public String poolName;
}
