/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception.
 */
package com.hp.ov.activator.resmgr;

public class TrackException extends Exception {
    public TrackException() {
    }
    public TrackException(String message) {
        super(message);
    }
    public TrackException(String message, Throwable cause) {
        super(message, cause);
    }
    public TrackException(Throwable cause) {
        super(cause);
    }
}
