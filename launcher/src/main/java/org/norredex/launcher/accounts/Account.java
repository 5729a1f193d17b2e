/*
 * Shared state of a launcher account: a user ID, a name, a game access token and a validity flag.
 * Subclasses supply how the token is refreshed.
 */
package org.norredex.launcher.accounts;

public abstract class Account {

	public String id;
	public String username;
	public String accessToken;
	public boolean valid;

	public String getUserID() {
		return id;
	}

	public void setUserId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public abstract void refreshToken() throws Exception;

	@Override
	public String toString() {
		// The username also serves as the text form, so it is null for an account with no name
		// set.
		return username;
	}
}
