/*
 * Checked exception for a missing or unsuccessful reply; the message form carries the service's
 * own text, which the tests compare word for word.
 */
package net.velberio.plugins.sostaservice.exception;

/**
 * The parking service gave no reply, an HTTP error, or a negative Esito.
 */
public class SostaServiceUnsuccessfulResponseException extends Exception {

    public SostaServiceUnsuccessfulResponseException() {
        super();
    }

    public SostaServiceUnsuccessfulResponseException(String message) {
        super(message);
    }
}
