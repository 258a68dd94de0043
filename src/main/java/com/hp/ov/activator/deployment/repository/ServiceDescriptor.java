package com.hp.ov.activator.deployment.repository;

import java.io.Serializable;

/**
 * An atomic service (task) of a deployed plug-in.
 */
public class ServiceDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    public String namespace;
    public String name;

    public ServiceDescriptor(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }
}
