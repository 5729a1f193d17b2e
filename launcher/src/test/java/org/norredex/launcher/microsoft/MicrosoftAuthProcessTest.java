/*
 * Runs the Microsoft device-code sign-in against StandInServer, where fetching the devicelogin
 * page grants every pending code. The dialog test shows onLogin failing while the code is pending.
 * Once the page has been fetched, onLogin closes the stage and leaves the account MsPlayer in
 * Accounts. The refresh tests show that a refresh token the server issued makes a cleared account
 * valid again. A refresh token it never issued makes the account invalid and drops its access
 * token.
 */
package org.norredex.launcher.microsoft;

import static org.norredex.launcher.StandIns.fx;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.URL;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norredex.launcher.StandIns;
import org.norredex.launcher.accounts.Account;
import org.norredex.launcher.accounts.Accounts;
import org.norredex.launcher.guifx.AddMicrosoftAccountController;

class MicrosoftAuthProcessTest {

    @BeforeAll
    static void setUp() {
        StandIns.startWithFx();
    }

    @Test
    void signInThroughDialogAddsAccountOnceCodeWasEntered() throws Exception {
        AddMicrosoftAccountController controller = new AddMicrosoftAccountController();
        Stage stage = fx(() -> {
            controller.login = new Button();
            controller.msgLabel = new Label();
            controller.msgVerificationURL = new Hyperlink();
            controller.msgUserCode = new TextField();
            Stage s = new Stage();
            s.setScene(new Scene(new VBox(controller.login, controller.msgLabel, controller.msgVerificationURL, controller.msgUserCode)));
            s.show();
            controller.init(null);
            return s;
        });
        // An empty round through fx before the field is read; the assertion after it expects init
        // to have put the user code into msgUserCode by then.
        fx(() -> null);
        assertFalse(fx(() -> controller.msgUserCode.getText()).isEmpty());

        // The code is still pending, so the server answers authorization_pending and the dialog
        // stays open with the retry message.
        fx(() -> { controller.onLogin(); return null; });
        assertEquals("Unsuccessful auth: Please try again!", fx(() -> controller.msgLabel.getText()));
        assertTrue(fx(stage::isShowing));

        openVerificationPage();
        fx(() -> { controller.onLogin(); return null; });
        assertFalse(fx(stage::isShowing));
        Account account = Accounts.getInstance().getAccountID(controller.getAccount().getUserID());
        assertEquals("MsPlayer", account.getUsername());
        assertTrue(account.isValid());
        assertNotNull(account.getAccessToken());
    }

    @Test
    void refreshWithKnownTokenKeepsAccountValid() throws Exception {
        MicrosoftAuthProcess auth = new MicrosoftAuthProcess();
        auth.acquireDeviceToken();
        openVerificationPage();
        assertTrue(auth.checkLogin());
        MicrosoftAccount account = auth.getAccount();
        // Clearing both leaves the refresh token as the only way back to a valid account.
        account.setAccessToken(null);
        account.setValid(false);

        account.refreshToken();

        assertTrue(account.isValid());
        assertNotNull(account.getAccessToken());
        assertNotNull(account.getRefreshToken());
    }

    @Test
    void refreshWithUnknownTokenMakesAccountInvalid() {
        MicrosoftAccount account = new MicrosoftAccount();
        // This token lacks the ms-rt- prefix and was never issued, so the token endpoint answers
        // invalid_grant.
        account.setRefreshToken("unknown-refresh-token");
        account.setAccessToken("old");
        account.setValid(true);

        account.refreshToken();

        assertFalse(account.isValid());
        assertNull(account.getAccessToken());
    }

    private static void openVerificationPage() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://login.microsoftonline.com/devicelogin").openConnection();
        // The server grants the codes before it sends this response, so a 200 here means the grant
        // is already in place.
        assertEquals(200, connection.getResponseCode());
        connection.getInputStream().readAllBytes();
        connection.disconnect();
    }
}
