package com.hp.ov.activator.deployment.repository;

/**
 * A PAR that cannot be deployed or used.
 */
public class DeploymentException extends Exception {
    /**
     * Thrown when a PAR has no par.xml, or when no deployed PAR declares a requested task.
     */
    private static final long serialVersionUID = 1L;

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
