/*
 * Holds a user ID, login name and password set once in the constructor and read back through three
 * getters.
 */
package org.norredex.launcher.accounts;

public class UserLogin {

    protected String login;
    protected String pw;
    protected String id;

    public UserLogin(String userID, String login, String pw) {
        this.id = userID;
        this.login = login;
        this.pw = pw;
    }

    public String getLogin() {
        return this.login;
    }

    public String getPW() {
        return this.pw;
    }

    public String getID() {
        return this.id;
    }
}
