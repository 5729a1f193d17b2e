/*
 * A checked exception for network failures. It is built from a message or by wrapping the
 * underlying cause, as Downloadable does with IOExceptions.
 */
package org.norredex.launcher.exception;

public class MCNetworkException extends Exception {
    private static final long serialVersionUID = 4417928113265409732L;

    public MCNetworkException(String message) {
        super(message);
    }

    public MCNetworkException(Throwable cause) {
        super(cause);
    }
}
