/*
 * A checked exception that carries only a message and no cause.
 */
package org.norredex.launcher.exception;

public class BadLoginException extends Exception {
    private static final long serialVersionUID = -6354920573417215830L;

    public BadLoginException(String message) {
        super(message);
    }
}
