/*
 * Checked exception that wraps, as its cause, the error raised when a reply body cannot be read as
 * JSON.
 */
package net.velberio.plugins.sostaservice.exception;

/**
 * The reply of the parking service could not be read as the expected JSON.
 */
public class SostaServiceUnparsableResponceException extends Exception {

    public SostaServiceUnparsableResponceException(Throwable cause) {
        super(cause);
    }
}
