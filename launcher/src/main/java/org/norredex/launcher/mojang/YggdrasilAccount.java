/*
 * Wraps a Yggdrasil auth response as a launcher account and renews its access token through
 * Yggdrasil.doRefresh.
 */
package org.norredex.launcher.mojang;

import org.norredex.launcher.Launcher;
import org.norredex.launcher.accounts.Account;
import org.norredex.launcher.exception.BadLoginException;

public class YggdrasilAccount extends Account {

	public YggdrasilAccount(YggdrasilResponseAuth value) {
		update(value);
	}

	public void update(YggdrasilResponseAuth auth) {
		setAccessToken(auth.getAccessToken());
		setValid(auth.isValid());
		setUsername(auth.getUsername());
		setUserId(auth.getUserID());
	}
	
	/**
	 * A successful refresh must return the same user ID and username, otherwise BadLoginException
	 * is thrown and nothing changes. A returned error response clears the token and marks the
	 * account invalid.
	 */
	@Override
	public void refreshToken() throws Exception {
		YggdrasilResponse values = Yggdrasil.doRefresh(getAccessToken(), Launcher.getHTTPTimeout());
		if (values instanceof YggdrasilResponseAuth auth) {
			if (!auth.getUserID().equals(getUserID()) || !auth.getUsername().equals(getUsername())) {
				throw new BadLoginException("Invalid reply: User IDs do not match!");
			}
			update(auth);
		} else {
			setAccessToken(null);
			setValid(false);
		}
	}
}
