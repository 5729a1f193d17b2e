/*
 * Drives the add-account dialog's controller through a Mojang-style sign-in served by
 * StandInServer, whose yggdrasil handler accepts only its USER and PASSWORD and names the profile
 * Player. press builds the controller's fields by hand inside one StandIns.fx call, presses Login
 * and records what the dialog shows right after that. login then polls until the Login button is
 * enabled again. The tests check the account registered in Accounts, the login saved in
 * AccountLogins, the server's error text and the refusal of empty fields.
 */
package org.norredex.launcher.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norredex.launcher.StandIns;
import org.norredex.launcher.WorkingDirectory;
import org.norredex.launcher.guifx.AddAccountController;

/** The "Add account" dialog of the Accounts tab against the Yggdrasil stand-in. */
class MojangAddAccountTest {

	@BeforeAll
	static void setUp() {
		WorkingDirectory.getWorkingDirectory().mkdirs();
		StandIns.startWithFx();
	}

	/** Fills the dialog as a user would, presses Login and returns the controller once the dialog takes input again. */
	private static AddAccountController login(String user, String password, boolean savePassword) throws Exception {
		AddAccountController c = press(user, password, savePassword);
		// Polls at most 300 times with 100 ms pauses, about 30 seconds, reading the button state
		// through StandIns.fx each time. After that it returns the controller anyway, so a login
		// that never ends shows up as failed assertions rather than a test that never returns.
		for (int i = 0; i < 300 && StandIns.fx(() -> c.btnLogin.isDisabled()); i++)
			Thread.sleep(100);
		return c;
	}

	/** What the dialog showed when Login had returned to the JavaFX thread. */
	static volatile String shownAfterPress;

	/** Fills the dialog as a user would and presses Login. */
	private static AddAccountController press(String user, String password, boolean savePassword) throws Exception {
		return StandIns.fx(() -> {
			AddAccountController c = new AddAccountController();
			c.fieldUsername = new TextField(user);
			c.fieldPassword = new PasswordField();
			c.fieldPassword.setText(password);
			c.checkboxPassword = new CheckBox();
			c.checkboxPassword.setSelected(savePassword);
			c.labelMessage = new Text();
			c.btnLogin = new Button();
			c.btnCancel = new Button();
			Stage stage = new Stage();
			stage.setScene(new Scene(new VBox(c.fieldUsername, c.fieldPassword, c.checkboxPassword, c.labelMessage)));
			c.login(null);
			// Read in the same fx call as login(null), so it captures the dialog before the
			// server's answer has been handled, e.g. "Loging in..., Login disabled".
			shownAfterPress = c.labelMessage.getText() + (c.btnLogin.isDisabled() ? ", Login disabled" : "");
			return c;
		});
	}

	@Test
	void addsAccountAndSavesPassword() throws Exception {
		AddAccountController c = login("player@example.com", "secret", true);

		// The label text is the failure message, so a refused sign-in reports the server's reason.
		assertNotNull(c.getAuth(), c.labelMessage.getText());
		Account account = Accounts.getInstance().getAccountID(c.getAuth().getUserID());
		assertEquals("Player", account.getUsername());
		assertEquals("Player", account.toString());
		assertTrue(account.isValid());
		assertNotNull(account.getAccessToken());
		assertTrue(Accounts.getInstance().getAccounts().contains(account));
		// savePassword was true, so a stored login holding the typed user and password is expected
		// under the account's user ID.
		UserLogin saved = AccountLogins.getInstance().getLogin(account.getUserID());
		assertEquals("player@example.com", saved.getLogin());
		assertEquals("secret", saved.getPW());
	}

	@Test
	void dialogShowsTheLoginUnderWayWhileTheServerAnswers() throws Exception {
		press("player@example.com", "secret", false);

		// the JavaFX thread is free to paint this while the server answers
		assertEquals("Loging in..., Login disabled", shownAfterPress);
	}

	@Test
	void wrongPasswordShowsServerMessage() throws Exception {
		AddAccountController c = login("player@example.com", "wrong", true);

		assertNull(c.getAuth());
		// The errorMessage of the server's 403 body is shown as written, and Login is enabled
		// again for another try.
		assertEquals("Invalid credentials. Invalid username or password.", c.labelMessage.getText());
		assertFalse(c.btnLogin.isDisabled());
	}

	@Test
	void emptyFieldsAreRefused() throws Exception {
		assertEquals("Empty username / password", login("", "secret", false).labelMessage.getText());
		assertEquals("Empty username / password", login("player@example.com", "", false).labelMessage.getText());
	}
}
