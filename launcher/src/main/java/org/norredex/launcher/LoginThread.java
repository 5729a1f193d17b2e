/*
 * Runs the launcher's update-and-launch sequence on a background thread. It checks the local game
 * files, then downloads the mod, lwjgl, libraries and resources as needed, loads assets or
 * installs the selected download, and updates outdated downloads. When startGame is set, it also
 * refreshes or re-logs the selected account and starts the game process. The setters fill fields
 * that run reads, so they belong before start(). Status flows to the LoginController through
 * setLoginState, setMessage and updateGUI on the JavaFX thread, and the finally block always hands
 * the final state, message, last exception and force-update flag to onLoginThreadEnded.
 */
package org.norredex.launcher;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

import org.norredex.launcher.accounts.Account;
import org.norredex.launcher.accounts.AccountLogins;
import org.norredex.launcher.accounts.Accounts;
import org.norredex.launcher.accounts.UserLogin;
import org.norredex.launcher.exception.BadLoginException;
import org.norredex.launcher.exception.GameStartException;
import org.norredex.launcher.exception.InvalidTokenException;
import org.norredex.launcher.exception.MCNetworkException;
import org.norredex.launcher.exception.MigratedMojangAccountException;
import org.norredex.launcher.exception.UpdateFailedException;
import org.norredex.launcher.guifx.DownloadEntry;
import org.norredex.launcher.guifx.LoginController;
import org.norredex.launcher.guifx.TextDialog;
import org.norredex.launcher.microsoft.MicrosoftAccount;
import org.norredex.launcher.mojang.Yggdrasil;
import org.norredex.launcher.mojang.YggdrasilAccount;
import org.norredex.launcher.mojang.YggdrasilResponseAuth;
import org.norredex.launcher.updater.GameUpdater;
import org.norredex.util.UpdateUtils;

public class LoginThread extends Thread
{
	/**
	 * Last reported state and message. updateGUI snapshots them, and the finally block in run
	 * passes them on to the controller.
	 */
	private LoginState loginState;
	private final LoginController login;
	private String message;
	public boolean startGame;

	/**
	 * Inverted before use: false makes the game process exit the launcher after launch.
	 */
	private boolean keepOpen;

	/**
	 * Passed unchanged to GameProcess, as jvmArgs is.
	 */
	int memory = 0;
	String jvmArgs = null;
	/**
	 * The selected account. run replaces it with the copy held in Accounts after authentication,
	 * looked up by the id captured beforehand.
	 */
	Account account = null;
	/**
	 * When true, token refresh and stored-credential login are skipped, but the account must still
	 * have a username and access token or run fails with BadLoginException.
	 */
	boolean skipAuth = false;
	/**
	 * Reset at the start of run and set only for network, update, game-start and uncaught
	 * failures, so bad-login and migrated outcomes report null.
	 */
	public Throwable lastException = null;

	public LoginThread(LoginController login)
	{
		super("LoginThread");
		setPriority(NORM_PRIORITY);

		this.login = login;
	}

	public void setKeepOpen(boolean keepOpen) {
		this.keepOpen = keepOpen;
	}

	public void setStartGame(boolean startGame) {
		this.startGame = startGame;
	}

	public void setJvmArgs(String jvmArgs) {
		this.jvmArgs = jvmArgs;
	}

	public void setAccount(Account storedAuth) {
		this.account = storedAuth;
	}

	public void setSkipAuth(boolean skipAuth) {
		this.skipAuth = skipAuth;
	}

	public void setMemory(int memory) {
		this.memory = memory;
	}

	/**
	 * Validates the local game files and reports whether an update is needed
	 */
	private void checkUpdate() throws Exception
	{
		// Created first so the updater's later writes have a parent directory.
		if (!WorkingDirectory.getWorkingDirectory().exists())
		{
			WorkingDirectory.getWorkingDirectory().mkdirs();
		}

		setMessage("Checking for mod update...");

		//Check if files don't exist
		if (!GameUpdater.binDir.isDirectory()) {
			GameUpdater.resetStateSoft();
		}

		// A missing jar and a jar that fails the zip integrity check are handled alike, by
		// deleting the recorded version of its update file; lwjgl.jar below follows the same rule.
		File gameJar = GameUpdater.getGameJar();
		if (!gameJar.exists()) {
			GameUpdater.getGameUpdateFile().deleteVersion();
		} else if(!UpdateUtils.validateZipFileIntegrity(gameJar)) {
			GameUpdater.getGameUpdateFile().deleteVersion();
		}

		File lwjglJar = new File(GameUpdater.binDir, "lwjgl.jar");
		if(!lwjglJar.exists()) {
			GameUpdater.lwjglUpdateFile.deleteVersion();
		} else if (!UpdateUtils.validateZipFileIntegrity(lwjglJar)) {
			GameUpdater.lwjglUpdateFile.deleteVersion();
		}

		// Only the stable mod and resources decide this message; lwjgl and libraries are checked
		// later in run.
		if (GameUpdater.modUpdateFileStable.needsUpdate() || GameUpdater.resUpdateFile.needsUpdate())
		{
			setMessage("Need to update: mod v" + GameUpdater.modUpdateFileStable.getRemoteVersion() + "/ resources v" + GameUpdater.resUpdateFile.getRemoteVersion()+ ". Please login");
		}
		else
		{
			setMessage("Norredex-mod is up to date (v" + GameUpdater.modUpdateFileStable.getLocalVersion() +")");
		}
	}
	
	@Override
	public void run()
	{
		// wasUpdating turns true once any component is updated. Together with firstUpdate it
		// decides whether a failure should request a fresh update. forceUpdateAgain carries that
		// request into the finally block.
		boolean wasUpdating = false;
		boolean firstUpdate = false;
		boolean forceUpdateAgain = false;

		try
		{
			//Check for updates
			setLoginState(LoginState.STARTLOGIN, "Checking for update");
			// Loaded before checkUpdate, which reports remote versions through the update files.
			VersionHandler.loadVersions(Launcher.getHTTPTimeout());

			lastException = null;
			this.checkUpdate();

			GameUpdater updater = new GameUpdater();

			// Preview mode adds the testing channel, and either channel being outdated triggers
			// the same updateMod call.
			if(GameUpdater.modUpdateFileStable.needsUpdate() || (LauncherSettings.getInstance().getBoolean("previewmode") && GameUpdater.modUpdateFileTesting.needsUpdate())) {
				firstUpdate = GameUpdater.modUpdateFileStable.isFirstUpdate();
				setLoginState(LoginState.UPDATING_MOD, "Updating mod");
				updater.updateMod(this);
				wasUpdating = true;
			}

			if(GameUpdater.lwjglUpdateFile.needsUpdate()) {
				// Checked before any download starts. The exception is built with false, so this
				// failure does not request a forced update.
				if(!updater.canWriteLWJGL()) {
					throw new UpdateFailedException("Cannot write lwjgl dll files.\nMake sure you close the game before running an update.\n If the message appears again try rebooting your computer",null,false);
				}
				setLoginState(LoginState.UPDATING_MOD, "Updating lwjgl");
				updater.updateLWJGL(this);
				wasUpdating = true;
			}

			if(GameUpdater.librariesUpdateFile.needsUpdate()) {
				setLoginState(LoginState.UPDATING_MOD, "Updating libraries");
				updater.updateLibraries(this);
				wasUpdating = true;
			}

			if(GameUpdater.resUpdateFile.needsUpdate())
			{
				setLoginState(LoginState.UPDATING_MOD, "Updating resources");
				updater.updateResources(this);
				wasUpdating = true;
				// Resources record their version at once, while the mod, lwjgl and libraries
				// record theirs only after assets and profiles load. A failure in between leaves
				// those three still outdated for the next run.
				GameUpdater.resUpdateFile.updateLocalVersion();
			}

			// A non-null entry means a chosen download is to be installed. In that case asset,
			// bass and profile loading are skipped, and the entry is installed only after versions
			// are recorded.
			DownloadEntry entry = login.getCurrentDownload();

			if(entry == null)
			{
				try {
					updater.loadAssets(this);
				} catch (Exception ex) {
					// Example: with nothing updated and no first update, refresh is false, so the
					// update failure does not ask the controller to force an update.
					boolean refresh = wasUpdating || firstUpdate;
					throw new UpdateFailedException("Failed loading Minecraft Assets",ex,refresh);
				}

				if(LauncherSettings.getInstance().getBoolean("basslibrary", true)) {
					try {
						updater.loadBassLib(this);
					} catch (Exception ex) {
						boolean refresh = wasUpdating || firstUpdate;
						throw new UpdateFailedException("Failed loading Bass Library",ex,refresh);
					}
				}

				try {
					updater.loadProfiles(this, wasUpdating);
				} catch (Exception ex) {
					boolean refresh = wasUpdating || firstUpdate;
					throw new UpdateFailedException("Failed loading Norredex Assets",ex,refresh);
				}
			}

			// Any updated component marks all these files current, stable mod included, even if
			// only lwjgl or libraries changed.
			if(wasUpdating) {
				GameUpdater.modUpdateFileStable.updateLocalVersion();
				if(LauncherSettings.getInstance().getBoolean("previewmode")) {
					GameUpdater.modUpdateFileTesting.updateLocalVersion();
				}
				GameUpdater.lwjglUpdateFile.updateLocalVersion();
				GameUpdater.librariesUpdateFile.updateLocalVersion();
			}

			if(entry != null)
			{
				try {
					String downloadName = entry.getDownload().getName();
					setLoginState(LoginState.UPDATING_MOD, "Updating " + downloadName);
					entry.runInstallation(false, this);
					setLoginState(LoginState.UPDATING_MOD, downloadName + " installed!");
				} catch (Exception ex) {
					String s = "Failed installing " + entry.getDownload().getName();
					boolean refresh = wasUpdating || firstUpdate;
					throw new UpdateFailedException(s, ex, refresh);
				}
			}

			//Check for downloads that have new updates
			Vector<DownloadEntry> downloadUpdates = login.getOutdatedDownloads();

			// The first failing download throws and aborts the rest of the loop.
			for(DownloadEntry d : downloadUpdates) {
				try {
					String downloadName = d.getDownload().getName();
					setLoginState(LoginState.UPDATING_MOD, "Updating " + downloadName);
					d.runInstallation(true, this);
					setLoginState(LoginState.UPDATING_MOD, downloadName + " updated!");
				} catch (Exception ex) {
					String s = "Failed updating " + d.getDownload().getName();
					boolean refresh = wasUpdating || firstUpdate;
					throw new UpdateFailedException(s, ex, refresh);
				}
			}

			downloadUpdates.clear();

			//update the login form
			runOnMainThreadAndAwait(() -> {
				login.updateSettings();
				login.setProgress(-1);
			});

			//store ID to keep the account that's currently selected
			String previousId = (account != null ? account.id : null);

			// Without startGame the thread only updates and ends in LOGINDONE.
			if(this.startGame)
			{
				if(!skipAuth) {
					setLoginState(LoginState.STARTLOGIN, "Connecting to mojang.com");

					//check the access token and refresh it if needed
					if(account != null) {
						try	{
							// Marked invalid before refreshing, so any failure below leaves it
							// invalid and leads to the stored-credential login or the error that
							// follows.
							account.setValid(false);
							account.refreshToken();
							runOnMainThreadAndAwait(() -> {
								// Only accounts with a non-empty username are stored and written.
								if(account.username != null && !account.username.isEmpty()) {
									Accounts.getInstance().putOrUpdate(account);
									Accounts.getInstance().write();
								}
							});
						} catch(InvalidTokenException ex) {
							// Swallowed so the account stays invalid and a Yggdrasil account can
							// still log in with saved credentials below.
							ex.printStackTrace();
						} catch (MigratedMojangAccountException e) {
							e.printStackTrace();
							Platform.runLater(() -> LoginController.showErrorDialog("Your account has been migrated to a Microsoft Account. Please delete the account from the launcher and add the new one using the Microosft Account button.", e));
						} catch(Exception ex) {
							ex.printStackTrace();
							Platform.runLater(() -> LoginController.showErrorDialog("Error", ex));
						}
					}

					//Log in again with the stored credentials
					if(account != null && !account.isValid() && account instanceof YggdrasilAccount) {
						// Applies only to Yggdrasil accounts that have a saved login.
						UserLogin l = AccountLogins.getInstance().getLogin(account.getUserID());

						if(l != null) {

							try {
								YggdrasilResponseAuth response = Yggdrasil.doLogin(l.getLogin(), l.getPW(), Launcher.getHTTPTimeout());
								runOnMainThreadAndAwait(() -> {
									((YggdrasilAccount) account).update(response);
									Accounts.getInstance().write();
								});
							} catch(BadLoginException ex) {
								// Rejected credentials and unexpected errors both drop the saved
								// login, so it is not retried on the next launch.
								AccountLogins.getInstance().removeLogin(account.getUserID());
								AccountLogins.getInstance().write();
							} catch(MCNetworkException ex) {
								// a network failure says nothing of the password: the saved login stays
								ex.printStackTrace();
							} catch(Exception ex) {
								AccountLogins.getInstance().removeLogin(account.getUserID());
								AccountLogins.getInstance().write();
								ex.printStackTrace();
							}
						}
					}

					// An invalid Microsoft account opens the Microsoft login prompt and continues;
					// the check that follows still fails unless the account then has a username
					// and token. Any other case ends here with BadLoginException.
					if(account == null || !account.isValid()) {
						if(account instanceof MicrosoftAccount) {
							runOnMainThreadAndAwait(() -> {
								login.addMsAccount("You must log in again");
							});
						} else {
							throw new BadLoginException("Please select an account");
						}
					}
				}

				//get the Account from Accounts again, it may have changed in the meantime
				account = Accounts.getInstance().getAccountID(previousId);

				// Example: with two stored accounts the message reads "Please login or use a
				// different account", with one just "Please login". The stored copy is marked
				// invalid and labels are refreshed before throwing.
				if(account == null || account.username == null || account.getAccessToken() == null) {

					runOnMainThreadAndAwait(() -> {
						Account storedAccount = Accounts.getInstance().getAccountID(previousId);
						if(storedAccount != null) {
							storedAccount.setValid(false);
						}
						Accounts.getInstance().write();
						login.updateAccountLabels(true);
					});

					throw new BadLoginException("Please login" + (Accounts.getInstance().getItemCount() > 1 ? " or use a different account" : ""));
				}

				String userID = account.getUserID();
				String userName = account.getUsername();
				String accessToken = account.getAccessToken();

				setLoginState(LoginState.STARTING_MINECRAFT, "Starting Minecraft");

				try
				{
					GameProcess process = new GameProcess();

					process.setLoginForm(login);
					process.setWasUpdating(wasUpdating);
					process.setUsername(userName, accessToken, userID);
					process.setExitAfterLaunch(!this.keepOpen);
					process.setMemory(memory);
					process.setJVMArgs(jvmArgs);
					TextDialog dialog = login.getLogWindow();
					process.setDialog(dialog);
					// The log window is optional and is shown only when the controller provides
					// one.
					if(dialog != null) {
						Platform.runLater(() -> dialog.setVisible(true));
					}
					process.startProcess();
				}
				catch (Throwable t)
				{
					// Any failure while setting up or starting the process is wrapped with a reset
					// request, so the controller is told to force an update.
					throw new GameStartException("Couldn't start minecraft", t, true);
				}
			}

			// Set without updateGUI, so the status text shown stays the last message set.
			loginState = LoginState.LOGINDONE;
		}
		catch (BadLoginException ex)
		{
			setLoginState(LoginState.BADLOGIN, ex.getMessage());			
		}
		catch (InvalidTokenException ex)
		{
			setLoginState(LoginState.INVALIDTOKEN, ex.getMessage());
		}
		catch (MCNetworkException ex)
		{
			lastException = ex;
			setLoginState(LoginState.MC_NET_ERROR, ex.getMessage());
		}
		catch (ConnectException ex)
		{
			lastException = ex;
			setLoginState(LoginState.CANTCONNECT, ex.getMessage());
		}
		catch (SocketTimeoutException ex)
		{
			lastException = ex;
			setLoginState(LoginState.CANTCONNECT, ex.getMessage());
		}
		catch (SocketException ex)
		{
			// ConnectException is a SocketException subclass, so its clause must stay above this
			// one; SocketTimeoutException is not one and needs its own clause.
			lastException = ex;
			setLoginState(LoginState.CANTCONNECT, ex.getMessage());
		}
		catch (MigratedMojangAccountException ex) {
			setLoginState(LoginState.MIGRATED, ex.getMessage());
		}
		catch (UpdateFailedException ex)
		{
			ex.printStackTrace();
			lastException = ex;
			setLoginState(LoginState.UPDATEFAILED, ex.getMessage());
			forceUpdateAgain = ex.shouldReset();
		}
		catch (GameStartException ex)
		{
			ex.printStackTrace();
			lastException = ex;
			setLoginState(LoginState.EXCEPTIONOCCURED, ex.getMessage());
			forceUpdateAgain = ex.shouldReset();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			lastException = t;

			// An unexpected error during or after an update is reported as an update failure and
			// forces an update; otherwise it is a general error.
			if(wasUpdating || firstUpdate) {
				setLoginState(LoginState.UPDATEFAILED, t.getMessage());
				forceUpdateAgain = true;
			} else {
				setLoginState(LoginState.EXCEPTIONOCCURED, t.getMessage());
			}
		}
		finally
		{
			// Effectively final copy so the lambda can capture it.
			final boolean forceUpdate = forceUpdateAgain;
			try {
				// Queued after any earlier updateGUI tasks, so the controller sees the final
				// status last.
				Platform.runLater(() -> {
					login.onLoginThreadEnded(loginState, message, lastException, forceUpdate);
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void runOnMainThreadAndAwait(Runnable r) throws InterruptedException {
		// Blocks the caller until r has run on the FX thread. Calling this on the FX thread would
		// make await block the very thread that has to run r.
		CountDownLatch doneLatch = new CountDownLatch(1);
		Platform.runLater(() -> {
			r.run();
			doneLatch.countDown();
		});
		doneLatch.await();
	}

	public void setLoginState(LoginState loginState, String message)
	{
		this.loginState = loginState;
		this.message = message;
		updateGUI();
	}

	public void setMessage(String message) {
		this.message = message;
		updateGUI();
	}

	public void updateGUI() {
		Runnable updateGui = new Runnable() {

			// Snapshots taken when the task is built, so later changes by the worker do not alter
			// an update already queued.
			final LoginController login = LoginThread.this.login;
			final LoginState loginState = LoginThread.this.loginState;
			final String message = LoginThread.this.message;

			public void run() {
				boolean wasVisible = login.progressBar.isVisible();
				// The bar shows only while updating or loading assets. It is reset to -1 only on
				// the hidden-to-shown change, so progress reported while it is shown is kept.
				login.progressBar.setVisible(loginState == LoginState.UPDATING_MOD || loginState == LoginState.LOADING_ASSETS);
				if(!wasVisible && login.progressBar.isVisible()) {
					login.progressBar.setProgress(-1);
				}

				login.setStatus(message);
			}
		};

		// Runs at once on the FX thread; from any other thread it is queued there instead.
		if (Platform.isFxApplicationThread()) {
			updateGui.run();
		}
		else {
			Platform.runLater(updateGui);
		}
	}

	/**
	 * Forwards a per-file progress value to the controller. Unlike updateGUI, it always queues,
	 * even on the FX thread.
	 */
	public void stateChanged(final String fileName, final int progress) {
		try {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					login.stateChanged(fileName, progress);
				}
			});
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
