/*
 * Checked exception for a failed game start that keeps its own message and cause plus a reset
 * flag, which callers read through shouldReset.
 */
package org.norredex.launcher.exception;

public class GameStartException extends Exception {
    private static final long serialVersionUID = 8036808968468979131L;

    private final Throwable cause;
    private final String message;
    private final boolean forceReset;

    public GameStartException(String message, Throwable cause, boolean forceReset) {
        this.message = message;
        this.cause = cause;
        this.forceReset = forceReset;
    }

    /**
     * Overridden because the constructor passes nothing to Exception, so the inherited message and
     * cause stay unset.
     */
    @Override
    public synchronized Throwable getCause() {
        return cause;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public boolean shouldReset() {
        return forceReset;
    }
}
