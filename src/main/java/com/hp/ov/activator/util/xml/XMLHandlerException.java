/*
 * A checked exception that only wraps its cause.
 */
package com.hp.ov.activator.util.xml;

public class XMLHandlerException extends Exception {
    private static final long serialVersionUID = 1L;

    public XMLHandlerException(Throwable cause) {
        super(cause);
    }
}
