/*
 * Checks that accounts and saved logins written to the working directory load back as the right
 * account types, and that the older accounts.json shape and the lastlogin file are still read. It
 * also checks that refreshToken leaves a YggdrasilAccount valid or invalid depending on the
 * server's answer. setUp starts StandInServer and the launcher settings before any test.
 */
package org.norredex.launcher.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norredex.launcher.Launcher;
import org.norredex.launcher.WorkingDirectory;
import org.norredex.launcher.microsoft.MicrosoftAccount;
import org.norredex.launcher.mojang.Yggdrasil;
import org.norredex.launcher.mojang.YggdrasilAccount;
import org.norredex.launcher.mojang.YggdrasilResponseAuth;
import org.norredex.stubs.StandInServer;

/** accounts.json, the saved logins and the token refresh at Play. */
class MojangAccountsTest {

	static File dir;

	@BeforeAll
	static void setUp() {
		dir = WorkingDirectory.getWorkingDirectory();
		dir.mkdirs();
		StandInServer.start();
		Launcher.getInstance().initSettings();
	}

	private static void writeFile(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void accountsSurviveRestartInOrder() throws Exception {
		// putOrUpdate must write to disk, since a second Accounts that loads afterwards sees both
		// accounts in the order they were added, with their concrete types and tokens.
		Accounts before = new Accounts();
		before.putOrUpdate(new YggdrasilAccount(new YggdrasilResponseAuth("mojang-id", "Zed", "token-z")));
		MicrosoftAccount ms = new MicrosoftAccount();
		ms.setUserId("ms-id");
		ms.setUsername("MsPlayer");
		ms.setRefreshToken("refresh-a");
		before.putOrUpdate(ms);

		Accounts after = new Accounts();
		after.load();

		assertEquals("Zed", after.getModelItem(0).getUsername());
		assertEquals("token-z", after.getModelItem(0).getAccessToken());
		assertInstanceOf(YggdrasilAccount.class, after.getModelItem(0));
		MicrosoftAccount loaded = assertInstanceOf(MicrosoftAccount.class, after.getModelItem(1));
		assertEquals("refresh-a", loaded.getRefreshToken());
	}

	@Test
	void oldAccountsFileStillLoads() throws Exception {
		// as OldAccounts wrote it
		writeFile("accounts.json", "{\"accounts\":{\"old-id\":{\"id\":\"old-id\",\"username\":\"OldPlayer\","
				+ "\"accessToken\":\"old-token\",\"isValidToken\":true}},\"selected\":\"old-id\"}");

		// In the old shape, accounts sit under an "accounts" key next to a "selected" id and have
		// no type field; such an entry must load as a YggdrasilAccount that keeps its validity.
		Accounts accounts = new Accounts();
		accounts.load();

		Account account = accounts.getAccountID("old-id");
		assertInstanceOf(YggdrasilAccount.class, account);
		assertEquals("OldPlayer", account.getUsername());
		assertEquals("old-token", account.getAccessToken());
		assertTrue(account.isValid());
	}

	@Test
	void startTakesLastloginAndPrunesLoginsOfRemovedAccounts() throws Exception {
		// In the newer shape, accounts are keyed by id and carry a type. The logins file names an
		// id that no account has, and lastlogin holds a username and a password on two lines.
		writeFile("accounts.json", "{\"kept-id\":{\"type\":\"YggdrasilAccount\",\"id\":\"kept-id\",\"username\":\"Kept\"}}");
		writeFile("logins.json", "[{\"login\":\"gone@example.com\",\"pw\":\"x\",\"id\":\"gone-id\"}]");
		writeFile("lastlogin", "Kept\nkept-password\n");

		// loadAccounts must drop the login of the missing account, attach the lastlogin password
		// to the account with that username, delete lastlogin and save logins.json.
		Launcher.getInstance().loadAccounts();

		AccountLogins logins = AccountLogins.getInstance();
		assertNull(logins.getLogin("gone-id"));
		assertEquals("kept-password", logins.getLogin("kept-id").getPW());
		assertFalse(new File(dir, "lastlogin").exists());
		String saved = new String(Files.readAllBytes(new File(dir, "logins.json").toPath()), StandardCharsets.UTF_8);
		assertFalse(saved.contains("gone-id"));
		assertTrue(saved.contains("kept-password"));
	}

	@Test
	void refusedTokenLeavesAccountInvalidForRelogin() throws Exception {
		YggdrasilAccount account = new YggdrasilAccount(Yggdrasil.doLogin("player@example.com", "secret", 10000));
		String id = account.getUserID();
		// The server refuses this token, and the account is already marked invalid, as it is
		// before a refresh.
		account.setAccessToken("refused-token");
		account.setValid(false);

		account.refreshToken();

		// After the refused refresh the account stays invalid and loses its token; logging in
		// again updates the same account and keeps its user id.
		assertFalse(account.isValid());
		assertNull(account.getAccessToken());

		// LoginThread then logs in again with the saved password
		account.update(Yggdrasil.doLogin("player@example.com", "secret", 10000));
		assertTrue(account.isValid());
		assertEquals(id, account.getUserID());
	}

	@Test
	void refreshKeepsAccountValidWithNewToken() throws Exception {
		YggdrasilAccount account = new YggdrasilAccount(Yggdrasil.doLogin("player@example.com", "secret", 10000));
		account.setValid(false); // as LoginThread does before refreshing

		// With a token the server accepts, the refresh marks the account valid again and sets a
		// token, and the username stays "Player".
		account.refreshToken();

		assertTrue(account.isValid());
		assertNotNull(account.getAccessToken());
		assertEquals("Player", account.getUsername());
	}
}
