/*
 * Checked exception whose fixed message says the current operating system is not supported.
 */
package org.norredex.launcher.exception;

public class UnsupportedOSException extends Exception {
    private static final long serialVersionUID = 521197180311147444L;

    public UnsupportedOSException() {
        super("Your operating system is not supported");
    }
}
