package com.hp.ov.activator.deployment.adapter;

/**
 * A plug-in instance as the deployment adapter hands it out and takes it back.
 */
public class Cacheable {
    private final Object object;
    final DeploymentAdapter.DeployedPAR owner;

    Cacheable(Object object, DeploymentAdapter.DeployedPAR owner) {
        this.object = object;
        this.owner = owner;
    }

    public Object getObject() {
        return object;
    }
}
