/*
 * Holds a Microsoft login's auth code and refresh token on top of the shared account fields, and
 * refreshes them by running a MicrosoftAuthProcess and waiting for it to finish.
 */
package org.norredex.launcher.microsoft;

import java.util.concurrent.Semaphore;

import org.norredex.launcher.accounts.Account;

public class MicrosoftAccount extends Account {
    protected String authCode;
    protected String refreshToken;
    
    public String getAuthCode() {
		return authCode;
	}
    
    public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
    
    public String getRefreshToken() {
		return refreshToken;
	}
    
    public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	
	/**
	 * The semaphore starts with one permit, which the first acquire takes. The second acquire then
	 * blocks until the auth process's callback releases it, so the fields are copied only after
	 * the refresh ends. An interrupt while waiting prints the stack trace and leaves the old
	 * values.
	 */
	@Override
	public void refreshToken() {
		try {
			MicrosoftAuthProcess authProcess = new MicrosoftAuthProcess();
			Semaphore semaphore = new Semaphore(1);
			authProcess.setCallback(semaphore::release);
			semaphore.acquire();
			authProcess.refreshToken(refreshToken);
			semaphore.acquire();
			setValid(authProcess.getAccount().valid);
			setAccessToken(authProcess.getAccount().accessToken);
			setRefreshToken(authProcess.getAccount().refreshToken);
			setAuthCode(authProcess.getAccount().authCode);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike refreshToken, also copies the id and username.
	 */
	protected void update(MicrosoftAccount account) {
		setUserId(account.id);
		setUsername(account.username);
		setValid(account.valid);
		setAccessToken(account.accessToken);
		setRefreshToken(account.refreshToken);
		setAuthCode(account.authCode);
	}
}
