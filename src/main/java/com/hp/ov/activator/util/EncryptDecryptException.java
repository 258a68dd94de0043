/*
 * A checked exception that carries a message and the cause it wraps.
 */
package com.hp.ov.activator.util;

public class EncryptDecryptException extends Exception {
    private static final long serialVersionUID = 1L;

    public EncryptDecryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
