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
import org.norredex.launcher.mojang.Yggdrasil;
import org.norredex.launcher.mojang.YggdrasilAccount;
import org.norredex.launcher.mojang.YggdrasilResponseAuth;
import org.norredex.launcher.updater.GameUpdater;
import org.norredex.util.UpdateUtils;

public class LoginThread extends Thread {
	private LoginState loginState;
	private final LoginController login;
	private String message;
	public boolean startGame;
	private boolean keepOpen;
	int memory = 0;
	String jvmArgs = null;
	Account auth = null;
	boolean skipAuth = false;
	public Throwable lastException = null;

	public LoginThread(LoginController login) {
		super("LoginThread");
		setPriority(5);
		this.login = login;
	}

	public void setKeepOpen(boolean keepOpen) {
		this.keepOpen = keepOpen;
	}

	public void setStartGame(boolean b) {
		startGame = b;
	}

	public void setJvmArgs(String s) {
		jvmArgs = s;
	}

	public void setAuth(Account storedAuth) {
		auth = storedAuth;
	}

	public void setSkipAuth(boolean b) {
		skipAuth = b;
	}

	public void setMemory(int i) {
		memory = i;
	}

	private void checkUpdate() throws Exception {
		if (!WorkingDirectory.getWorkingDirectory().exists()) {
			WorkingDirectory.getWorkingDirectory().mkdirs();
		}

		setMessage("Checking for mod update...");

		if (!GameUpdater.binDir.isDirectory()) {
			GameUpdater.resetStateSoft();
		}

		File f = GameUpdater.getGameJar();

		if (!f.exists()) {
			GameUpdater.getGameUpdateFile().deleteVersion();
		} else if (!UpdateUtils.validateZipFileIntegrity(f)) {
			GameUpdater.getGameUpdateFile().deleteVersion();
		}

		f = new File(GameUpdater.binDir, "lwjgl.jar");
		if (!f.exists()) {
			GameUpdater.lwjglUpdateFile.deleteVersion();
		} else if (!UpdateUtils.validateZipFileIntegrity(f)) {
			GameUpdater.lwjglUpdateFile.deleteVersion();
		}

		if (GameUpdater.modUpdateFileStable.needsUpdate() || GameUpdater.resUpdateFile.needsUpdate()) {
			setMessage("Need to update: mod v" + GameUpdater.modUpdateFileStable.getRemoteVersion() + "/ resources v"
					+ GameUpdater.resUpdateFile.getRemoteVersion() + ". Please login");
		} else {
			setMessage("Norredex-mod is up to date (v" + GameUpdater.modUpdateFileStable.getLocalVersion() + ")");
		}
	}

	@Override
	public void run() {
		boolean updateAgain = false;
		boolean wasUpdating = false;
		boolean firstUpdate = false;
		boolean forceUpdateAgain = false;
		try {
			setLoginState(LoginState.STARTLOGIN, "Checking for update");
			VersionHandler.loadVersions(Launcher.getHTTPTimeout());

			lastException = null;
			checkUpdate();
			GameUpdater updater = new GameUpdater();

			// --- update mod
			if (GameUpdater.modUpdateFileStable.needsUpdate() || (LauncherSettings.getInstance().getBoolean("previewmode") && GameUpdater.modUpdateFileTesting.needsUpdate())) {
				firstUpdate = GameUpdater.modUpdateFileStable.isFirstUpdate();
				setLoginState(LoginState.UPDATING_MOD, "Updating mod");
				updater.updateMod(this);
				wasUpdating = true;
			}
			if (GameUpdater.lwjglUpdateFile.needsUpdate()) {
				if (!updater.canWriteLWJGL()) {
					throw new UpdateFailedException(
							"Cannot write lwjgl dll files.\nMake sure you close the game before running an update.\n If the message appears again try rebooting your computer", null, false);
				}
				setLoginState(LoginState.UPDATING_MOD, "Updating lwjgl");
				updater.udpateLWJGL(this);
				wasUpdating = true;
			}
			if (GameUpdater.librariesUpdateFile.needsUpdate()) {
				setLoginState(LoginState.UPDATING_MOD, "Updating libraries");
				updater.updateLibraries(this);
				wasUpdating = true;
			}

			if (GameUpdater.resUpdateFile.needsUpdate()) {
				setLoginState(LoginState.UPDATING_MOD, "Updating resources");
				updater.updateResources(this);
				wasUpdating = true;

				GameUpdater.resUpdateFile.updateLocalVersion();
			}

			DownloadEntry entry = login.getCurrentDownload();
			if (entry == null) {
				// --- load assets
				try {
					updater.loadAssets(this);
				} catch (Exception e) {
					updateAgain = (wasUpdating || firstUpdate);
					throw new UpdateFailedException("Failed loading Minecraft Assets", e, updateAgain);
				}

				// --- load bass lib assets
				if (LauncherSettings.getInstance().getBoolean("basslibrary", true)) {
					try {
						updater.loadBassLib(this);
					} catch (Exception e) {
						updateAgain = (wasUpdating || firstUpdate);
						throw new UpdateFailedException("Failed loading Bass Library", e, updateAgain);
					}
				}

				// --- load profile
				try {
					updater.loadProfiles(this, wasUpdating);
				} catch (Exception e) {
					updateAgain = (wasUpdating || firstUpdate);
					throw new UpdateFailedException("Failed loading Norredex Assets", e, updateAgain);
				}
			}

			// --- save new version numbers, if we updated
			if (wasUpdating) {
				GameUpdater.modUpdateFileStable.updateLocalVersion();
				if (LauncherSettings.getInstance().getBoolean("previewmode")) {
					GameUpdater.modUpdateFileTesting.updateLocalVersion();
				}
				GameUpdater.lwjglUpdateFile.updateLocalVersion();
				GameUpdater.librariesUpdateFile.updateLocalVersion();
			}

			if (entry != null) {
				try {
					String name = entry.getDownload().getName();
					setLoginState(LoginState.UPDATING_MOD, "Updating " + name);
					entry.runInstallation(false, this);
					setLoginState(LoginState.UPDATING_MOD, name + " installed!");
				} catch (Exception e) {
					String s = "Failed installing " + entry.getDownload().getName();
					updateAgain = (wasUpdating || firstUpdate);
					throw new UpdateFailedException(s, e, updateAgain);
				}
			}
			Vector<DownloadEntry> downloadUpdates = login.getOutdatedDownloads();
			for (DownloadEntry d : downloadUpdates) {
				try {
					String name = d.getDownload().getName();
					setLoginState(LoginState.UPDATING_MOD, "Updating " + name);
					d.runInstallation(true, this);
					setLoginState(LoginState.UPDATING_MOD, name + " updated!");
				} catch (Exception e) {
					String s = "Failed updating " + d.getDownload().getName();
					updateAgain = (wasUpdating || firstUpdate);
					throw new UpdateFailedException(s, e, updateAgain);
				}
			}
			downloadUpdates.clear();
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					login.updateSettings();
					login.setProgress(-1);
				}
			});

			if (startGame) {
				// token refresh is skipped when requested
				if (!skipAuth) {
					setLoginState(LoginState.STARTLOGIN, "Refreshing your account authorization tokens");
					if (auth != null) {
						try {
							auth.setValid(false);
							auth.refreshToken();
							Accounts.getInstance().write();
						} catch (InvalidTokenException e) {
						}
					}
					if (auth != null && !auth.isValid()) { // exists in password store, try to
															// Authenticate
						if (auth instanceof YggdrasilAccount) {
							UserLogin l = AccountLogins.getInstance().getLogin(auth.getUserID());
							if (l != null) {
								try {
									YggdrasilResponseAuth response = Yggdrasil.doLogin(l.getLogin(), l.getPW(), Launcher.getHTTPTimeout());
									((YggdrasilAccount) auth).update(response);
									Accounts.getInstance().write();
								} catch (BadLoginException e) {
									AccountLogins.getInstance().removeLogin(auth.getUserID());
									AccountLogins.getInstance().write();
								}
							}
						}
					}

					if (auth == null || !auth.isValid()) {
						CountDownLatch doneLatch = new CountDownLatch(1);
						Platform.runLater(() -> {
							if (auth instanceof YggdrasilAccount) {
								auth = new YggdrasilAccount(login.showAddAccountStage());
							}
							doneLatch.countDown();
						});
						doneLatch.await();
					}
				}

				if (auth == null) {
					throw new BadLoginException("Please login" + (Accounts.getInstance().getItemCount() > 1 ? " or use a different account" : ""));
				}
				String userID = auth.getUserID();
				String userName = auth.getUsername();
				String accessToken = auth.getAccessToken();

				setLoginState(LoginState.STARTING_MINECRAFT, "Starting Minecraft");
				try {
					GameProcess process = new GameProcess();
					process.setLoginForm(login);
					process.setWasUpdating(wasUpdating);
					process.setUsername(userName, accessToken, userID);
					process.setExitAfterLaunch(!keepOpen);
					process.setMemory(memory);
					process.setJVMArgs(jvmArgs);
					TextDialog dialog = login.getLogWindow();
					process.setDialog(dialog);
					if (dialog != null) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								dialog.setVisible(true);
							}
						});
					}
					process.startProcess();
				} catch (Throwable e) {
					throw new GameStartException("Couldn't start minecraft", e, true);
				}
			}
			loginState = LoginState.LOGINDONE;
		} catch (BadLoginException e) {
			setLoginState(LoginState.BADLOGIN, e.getMessage());
		} catch (InvalidTokenException e) {
			setLoginState(LoginState.INVALIDTOKEN, e.getMessage());
		} catch (MCNetworkException e) {
			lastException = e;
			setLoginState(LoginState.MC_NET_ERROR, e.getMessage());
		} catch (ConnectException e) {
			lastException = e;
			setLoginState(LoginState.CANTCONNECT, e.getMessage());
		} catch (SocketTimeoutException e) {
			lastException = e;
			setLoginState(LoginState.CANTCONNECT, e.getMessage());
		} catch (SocketException e) {
			lastException = e;
			setLoginState(LoginState.CANTCONNECT, e.getMessage());
		} catch (MigratedMojangAccountException e) {
			setLoginState(LoginState.MIGRATED, e.getMessage());
		} catch (UpdateFailedException e) {
			e.printStackTrace();
			lastException = e;
			setLoginState(LoginState.UPDATEFAILED, e.getMessage());
			forceUpdateAgain = e.shouldReset();
		} catch (GameStartException e) {
			e.printStackTrace();
			lastException = e;
			setLoginState(LoginState.EXCEPTIONOCCURED, e.getMessage());
			forceUpdateAgain = e.shouldReset();
		} catch (Throwable e) {
			e.printStackTrace();
			lastException = e;
			if (wasUpdating || firstUpdate) {
				setLoginState(LoginState.UPDATEFAILED, e.getMessage());
				forceUpdateAgain = true;
			} else
				setLoginState(LoginState.EXCEPTIONOCCURED, e.getMessage());
		} finally {
			final boolean resetAfterFinish = forceUpdateAgain;
			try {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						login.onLoginThreadEnded(loginState, message, lastException, resetAfterFinish);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setLoginState(LoginState loginState, String text) {
		this.loginState = loginState;
		message = text;
		updateGUI();
	}

	public void setMessage(String text) {
		message = text;
		updateGUI();
	}

	public void updateGUI() {
		Runnable updateGui = new Runnable() {
			final LoginController login = LoginThread.this.login;
			final LoginState loginState = LoginThread.this.loginState;
			final String message = LoginThread.this.message;

			@Override
			public void run() {
				// code to update UI
				boolean wasVisible = login.progressBar.isVisible();
				login.progressBar.setVisible(loginState == LoginState.UPDATING_MOD || loginState == LoginState.LOADING_ASSETS);
				if (!wasVisible && login.progressBar.isVisible()) {
					login.progressBar.setProgress(-1);
				}
				login.setStatus(message);
			}
		};
		if (Platform.isFxApplicationThread()) {
			updateGui.run();
		} else {
			Platform.runLater(updateGui);
		}
	}

	public void stateChanged(String fileName, int progress) {
		try {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					login.stateChanged(fileName, progress);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
