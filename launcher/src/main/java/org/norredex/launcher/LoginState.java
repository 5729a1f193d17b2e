/*
 * Lists the stages and outcomes of login and game start; each one carries a flag telling whether
 * it is an error, which isError returns.
 */
package org.norredex.launcher;

public enum LoginState {
    STARTLOGIN(false), UPDATING_MOD(false), LOADING_ASSETS(false), BADLOGIN(true), INVALIDTOKEN(true), CANTCONNECT(true),
    EXCEPTIONOCCURED(true), UPDATEFAILED(true), STARTING_MINECRAFT(false),
    MIGRATED(true), LOGINDONE(false), OOM(true),
    MC_NET_ERROR(true);

    final boolean error;
    LoginState(boolean error) {
        this.error = error;
    }

    public boolean isError(){
        return error;
    }
}
