package com.hp.ov.activator;

/**
 * A failure that the code holds to be impossible.
 */
public class UnexpectedFailureException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnexpectedFailureException(String message) {
        super(message);
    }

    public UnexpectedFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
