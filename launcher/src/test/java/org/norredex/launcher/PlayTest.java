/*
 * Drives the Play path: play() runs a LoginThread on the calling thread and waits for the
 * LoginState that the Login subclass queues. The tests then check the game jars, natives, mod zip,
 * assets, the game process's output and log, and the saved logins. All tests share one Login, the
 * working directory and GameUpdater's static update files, so most begin with play(null), which
 * updates files without starting a game, to reach a known state. Tests that start a GameProcess
 * first replace the gameEnded latch and then await it; it is released when the launcher calls
 * setLoginThread(null).
 */
package org.norredex.launcher;

import static org.norredex.launcher.StandIns.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norredex.launcher.accounts.Account;
import org.norredex.launcher.accounts.AccountLogins;
import org.norredex.launcher.accounts.Accounts;
import org.norredex.launcher.assets.AssetIndex;
import org.norredex.launcher.guifx.LoginController;
import org.norredex.launcher.mojang.Yggdrasil;
import org.norredex.launcher.mojang.YggdrasilAccount;
import org.norredex.launcher.mojang.YggdrasilResponseAuth;
import org.norredex.launcher.updater.GameUpdater;
import org.norredex.stubs.StandInServer;
import org.norredex.util.UpdateUtils;

import com.google.gson.Gson;

/** Play: LoginThread updates the game files and assets, GameProcess starts the game stand-in. */
class PlayTest {

	/** The login window without its FXML: records what the Play job reports back. */
	static class Login extends LoginController {
		/**
		 * Holds each state that onLoginThreadEnded reports; play() takes one per run, waiting at
		 * most 30 seconds.
		 */
		final BlockingQueue<LoginState> ended = new LinkedBlockingQueue<>();
		volatile Throwable lastException;
		/**
		 * Volatile and replaced before each game start, because a CountDownLatch of 1 can be
		 * released only once and it is read from whatever thread calls setLoginThread.
		 */
		volatile CountDownLatch gameEnded = new CountDownLatch(1);

		@Override public void updateSettings() {}
		@Override public void setStatus(String text) {}
		@Override public void setProgress(double progress) {}
		@Override public void stateChanged(String fileName, int progress) {}
		/**
		 * Only a null thread counts the latch down, which is the signal the tests await.
		 */
		@Override public void setLoginThread(LoginThread t) { if (t == null) gameEnded.countDown(); }
		/**
		 * The exception is kept so that play() can assert that none came with the state; the
		 * message and forceUpdate are ignored.
		 */
		@Override public void onLoginThreadEnded(LoginState state, String message, Throwable ex, boolean forceUpdate) {
			lastException = ex;
			ended.add(state);
		}
	}

	static File dir;
	static Login login;

	@BeforeAll
	static void setUp() throws Exception {
		dir = WorkingDirectory.getWorkingDirectory();
		dir.mkdirs();
		StandIns.startWithFx();
		GameUpdater.init();
		// Built on the JavaFX thread, where controls and a Stage must be created, and only the
		// pane, status label and progress bar fields are set instead of loading the FXML.
		login = fx(() -> {
			Login l = new Login();
			l.loginPane = new BorderPane();
			l.labelStatus = new Label();
			l.progressBar = new ProgressBar();
			new Stage().setScene(new Scene(l.loginPane));
			return l;
		});
	}

	/**
	 * setStartGame follows whether an account is given, so play(null) only updates files and
	 * play(account) also starts the game with that account.
	 */
	static LoginState play(Account account) throws Exception {
		LoginThread thread = new LoginThread(login);
		thread.setStartGame(account != null);
		thread.setAccount(account);
		thread.setKeepOpen(true);
		// Called directly, not started, so the whole job runs on the test thread. The poll then
		// waits up to 30 seconds for the reported state and returns null if none comes.
		thread.run();
		LoginState state = login.ended.poll(30, TimeUnit.SECONDS);
		// A reported exception fails the test even when the state looks right.
		assertNull(login.lastException);
		return state;
	}

	@Test
	void firstPlayUpdatesEverythingAndSecondPlayNothing() throws Exception {
		// Removes every folder the updater writes, and the version_ files, so that the first
		// play() has to download everything.
		for (String name : new String[] { "bin", "updateFolder", "resources", "assets" })
			FileUtils.deleteDirectory(new File(dir, name));
		for (File f : dir.listFiles((d, n) -> n.startsWith("version_")))
			f.delete();
		GameUpdater.init(); // a launcher started on an empty working directory
		assertEquals(LoginState.LOGINDONE, play(null));

		File bin = new File(dir, "bin");
		// Each jar must open as a zip with at least one entry.
		for (String jar : new String[] { "minecraft.jar", "lwjgl.jar", "jinput.jar", "lwjgl_util.jar", "guava-18.0.jar", "NativeBass.jar" })
			assertTrue(UpdateUtils.validateZipFileIntegrity(new File(bin, jar)), jar);
		assertTrue(new File(bin, "natives").list().length > 0);
		// The downloaded mod zip must match the MD5 that VersionHandler lists for "mod".
		assertEquals(VersionHandler.getHash("mod"), UpdateUtils.getFileMD5(new File(dir, "updateFolder/mod.zip")));

		GameUpdater.init(); // as on the next start of the launcher
		// After a fresh init none of the four update files reports a needed update, so what the
		// first play wrote survives a restart.
		assertFalse(GameUpdater.modUpdateFileStable.needsUpdate());
		assertFalse(GameUpdater.lwjglUpdateFile.needsUpdate());
		assertFalse(GameUpdater.librariesUpdateFile.needsUpdate());
		assertFalse(GameUpdater.resUpdateFile.needsUpdate());

		File game = new File(bin, "minecraft.jar");
		// The game jar gets a fixed timestamp; if the second play rewrote the jar, lastModified
		// would change, so an equal value shows that nothing was downloaded.
		game.setLastModified(1000000000000L);
		assertEquals(LoginState.LOGINDONE, play(null));
		assertEquals(1000000000000L, game.lastModified());
	}

	@Test
	void corruptGameJarIsUpdatedAgain() throws Exception {
		play(null);
		File game = new File(dir, "bin/minecraft.jar");
		// Replaces the jar with plain text, so it no longer opens as a zip and the next play must
		// fetch it again.
		Files.write(game.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		assertFalse(UpdateUtils.validateZipFileIntegrity(game));

		assertEquals(LoginState.LOGINDONE, play(null));
		assertTrue(UpdateUtils.validateZipFileIntegrity(game));
	}

	@Test
	void zipWithWrongHashIsDownloadedAgain() throws Exception {
		play(null);
		File zip = new File(dir, "updateFolder/mod.zip");
		// The zip's MD5 now differs from the listed hash, and download() is called directly to
		// show that it replaces the file.
		Files.write(zip.toPath(), "stale".getBytes(StandardCharsets.UTF_8));

		GameUpdater.modUpdateFileStable.download(new GameUpdater(), new LoginThread(login));
		assertEquals(VersionHandler.getHash("mod"), UpdateUtils.getFileMD5(zip));
	}

	@Test
	void assetsAreDownloadedOrCopiedAndTheVirtualFolderRebuilt() throws Exception {
		play(null);
		File assets = new File(dir, "assets");
		String json = FileUtils.readFileToString(new File(assets, "indexes/" + VersionHandler.mcAssetsLocalName + ".json"), StandardCharsets.UTF_8);
		// Reads the asset index that the updater saved and checks each listed object by its size
		// in two places.
		Map<String, AssetIndex.AssetObject> files = new Gson().fromJson(json, AssetIndex.class).getFileMap();
		assertFalse(files.isEmpty());
		Map.Entry<String, AssetIndex.AssetObject> first = files.entrySet().iterator().next();
		for (Map.Entry<String, AssetIndex.AssetObject> e : files.entrySet()) {
			String hash = e.getValue().getHash();
			// Objects live under objects/<first two hash characters>/<hash>; for example, a hash
			// beginning "3f" lies in objects/3f/.
			assertEquals(e.getValue().getSize(), new File(assets, "objects/" + hash.substring(0, 2) + "/" + hash).length());
			// The folder GameUpdater.resourcesDir holds a copy of each asset under its index name,
			// with the same size.
			assertEquals(e.getValue().getSize(), new File(GameUpdater.resourcesDir, e.getKey()).length());
		}
		// The .lastused file must exist there after the rebuild.
		assertTrue(new File(GameUpdater.resourcesDir, ".lastused").isFile());

		// a missing object found in Minecraft's own folder is copied from there
		String hash = first.getValue().getHash();
		String path = "assets/objects/" + hash.substring(0, 2) + "/" + hash;
		new File(dir, path).delete();
		// Fills the file in the vanilla working directory with 'v' bytes, as many as the object's
		// listed size, so that a copy can be told apart from a download by its content.
		byte[] vanilla = new byte[(int) first.getValue().getSize()];
		java.util.Arrays.fill(vanilla, (byte) 'v');
		FileUtils.writeByteArrayToFile(new File(WorkingDirectory.getVanillaWorkingDirectory(), path), vanilla);

		// loadAssets runs on its own, without a full play, and must take the missing object from
		// the vanilla working directory.
		new GameUpdater().loadAssets(new LoginThread(login));
		// ISO-8859-1 maps each byte to one char, so the copied file reads back exactly as the 'v'
		// string.
		assertEquals(new String(vanilla), FileUtils.readFileToString(new File(dir, path), StandardCharsets.ISO_8859_1));
		// Both copies are deleted afterwards, so the vanilla directory keeps nothing from this
		// test.
		new File(dir, path).delete();
		new File(WorkingDirectory.getVanillaWorkingDirectory(), path).delete();
	}

	@Test
	void playStartsTheGameWithTheAccountAndSettings() throws Exception {
		// Logs in and saves the account in Accounts, so that play(account) starts the game with
		// it.
		Account account = new YggdrasilAccount(Yggdrasil.doLogin("player@example.com", "secret", 30000));
		Accounts.getInstance().putOrUpdate(account);
		// With fullscreen on, the game arguments must carry -fullscreen; the setting is switched
		// off again after the second process.
		LauncherSettings.getInstance().setBoolean("fullscreen", true);
		login.gameEnded = new CountDownLatch(1);
		// The status label is made visible on the JavaFX thread; seeing it hidden later shows that
		// the game's start was recognized.
		fx(() -> { login.labelStatus.setVisible(true); return null; });

		assertEquals(LoginState.LOGINDONE, play(account));
		// play() returns when the job reports LOGINDONE, not when the game ends, so the test then
		// waits up to 60 seconds for the latch.
		assertTrue(login.gameEnded.await(60, TimeUnit.SECONDS));
		assertFalse(fx(() -> login.labelStatus.isVisible())); // the game said START

		// A second GameProcess is started directly, without LoginThread, so its output and log can
		// be read: the username, token and id must reach -session, and the memory must reach
		// -Xmx512m.
		GameProcess process = new GameProcess();
		process.setLoginForm(login);
		process.setUsername("Player", "token-1", "id-1");
		process.setMemory(512);
		process.startProcess();
		process.join(60000);
		LauncherSettings.getInstance().setBoolean("fullscreen", false);
		assertEquals("START", process.stdout.get(0));
		String log = process.getLogAsString();
		// The log must show the session arguments followed by -fullscreen from the setting, and
		// the server name as a system property.
		assertTrue(log.contains("args: -session Player token-1 id-1 -fullscreen"), log);
		assertTrue(log.contains("org.norredex.mod.serverName=" + VersionHandler.serverName), log);
		assertTrue(process.params.contains("-Xmx512m"));
	}

	@Test
	void severalJvmArgsReachTheGameAndAWarningBeforeStartIsPassedOver() throws Exception {
		play(null);
		login.gameEnded = new CountDownLatch(1);
		fx(() -> { login.labelStatus.setVisible(true); return null; });

		GameProcess process = new GameProcess();
		process.setLoginForm(login);
		// The string holds two JVM arguments separated by a space; the log check below shows that
		// the second one reached the game.
		process.setJVMArgs("-Xverify:none -Dorg.norredex.extra=yes"); // the JVM warns of -Xverify:none before the game prints START
		process.startProcess();
		assertTrue(login.gameEnded.await(60, TimeUnit.SECONDS));
		assertFalse(fx(() -> login.labelStatus.isVisible())); // the start was recognized
		assertTrue(process.getLogAsString().contains("org.norredex.extra=yes"), process.getLogAsString());
	}

	@Test
	void unreachableSignInKeepsTheSavedPassword() throws Exception {
		YggdrasilResponseAuth auth = Yggdrasil.doLogin("player@example.com", "secret", 30000);
		Account account = new YggdrasilAccount(auth);
		Accounts.getInstance().putOrUpdate(account);
		AccountLogins.getInstance().setLogin(auth, "player@example.com", "secret");
		// The default HTTPS socket factory is swapped for one whose layered createSocket fails
		// only for the sign-in host and passes other hosts to the real factory. It is restored in
		// finally, so later tests connect normally.
		SSLSocketFactory real = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactory() { // the connection to the sign-in server breaks
			@Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
				if (host.equals("authserver.mojang.com"))
					throw new SocketException("Connection reset");
				return real.createSocket(s, host, port, autoClose);
			}
			@Override public String[] getDefaultCipherSuites() { return real.getDefaultCipherSuites(); }
			@Override public String[] getSupportedCipherSuites() { return real.getSupportedCipherSuites(); }
			// The plain-socket overloads always fail, whatever host is asked for.
			@Override public Socket createSocket(String host, int port) throws IOException { throw new SocketException("Connection reset"); }
			@Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { throw new SocketException("Connection reset"); }
			@Override public Socket createSocket(InetAddress host, int port) throws IOException { throw new SocketException("Connection reset"); }
			@Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { throw new SocketException("Connection reset"); }
		});
		try {
			// With the sign-in unreachable, the job reports BADLOGIN.
			assertEquals(LoginState.BADLOGIN, play(account));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(real);
		}
		Platform.setImplicitExit(false); // a game started before turned it on: closing the dialog must not end JavaFX
		assertTrue(StartTest.pressOk().startsWith("Error")); // the failed token refresh
		// The saved login for the account still holds the password after the failed sign-in.
		assertEquals("secret", AccountLogins.getInstance().getLogin(account.getUserID()).getPW());
	}

	@Test
	void crashedGameLogIsUploaded() throws Exception {
		// The uploaded log is expected in this file in StandInServer's state directory; it is
		// deleted first so that an older file cannot satisfy the check.
		File post = StandInServer.stateDir().resolve("debug-post-2.txt").toFile();
		post.delete();
		play(null);
		login.gameEnded = new CountDownLatch(1);

		GameProcess process = new GameProcess();
		process.setLoginForm(login);
		// The game is started with standin.exit set to 1, the case this test treats as a crash.
		process.setJVMArgs("-Dstandin.exit=1");
		process.startProcess();
		assertTrue(login.gameEnded.await(60, TimeUnit.SECONDS));
		// The latch does not wait for the upload, so the file is polled every 100 ms for up to 100
		// tries, about 10 seconds.
		for (int i = 0; i < 100 && !post.isFile(); i++)
			Thread.sleep(100);
		assertTrue(FileUtils.readFileToString(post, StandardCharsets.UTF_8).contains("Full crash log"));
	}
}
