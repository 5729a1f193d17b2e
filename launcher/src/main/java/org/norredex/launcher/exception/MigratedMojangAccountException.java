/*
 * Checked exception with a fixed message telling the user to add the account through the Microsoft
 * option.
 */
package org.norredex.launcher.exception;

public class MigratedMojangAccountException extends Exception {
    private static final long serialVersionUID = 7343414856125297467L;

    public MigratedMojangAccountException() {
        super("Mojang account migrated. Use Add Microsoft Account option");
    }
}
