/*
 * Checked exception for a rejected token that stores its own message and an optional cause; the
 * message-only constructor leaves the cause null.
 */
package org.norredex.launcher.exception;

public class InvalidTokenException extends Exception {
    private static final long serialVersionUID = -2114049508501320797L;

    private final Throwable cause;
    private final String message;

    public InvalidTokenException(String message) {
        cause = null;
        this.message = message;
    }

    public InvalidTokenException(String message, Throwable cause) {
        this.cause = cause;
        this.message = message;
    }

    /**
     * Both getters are overridden because nothing reaches the Exception constructor.
     */
    @Override
    public Throwable getCause() {
        return cause;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
