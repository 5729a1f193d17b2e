/*
 * GameStartException for a failed update that hands its message, cause and reset flag unchanged to
 * the parent.
 */
package org.norredex.launcher.exception;

public class UpdateFailedException extends GameStartException {
    private static final long serialVersionUID = 2900899119220442766L;

    public UpdateFailedException(String message, Exception cause, boolean forceReset) {
        super(message, cause, forceReset);
    }
}
