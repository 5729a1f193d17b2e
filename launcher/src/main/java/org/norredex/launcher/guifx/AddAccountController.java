/*
 * Controller for the username and password login dialog. login checks the fields, locks the
 * controls and calls Yggdrasil.doLogin on a separate thread. On success it stores the account in
 * Accounts, optionally saves the credentials in AccountLogins, and closes the window on the JavaFX
 * thread. Every outcome ends by unlocking the controls. getAuth exposes the last successful
 * response, for example once the dialog has closed.
 */
package org.norredex.launcher.guifx;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.norredex.launcher.Launcher;
import org.norredex.launcher.accounts.AccountLogins;
import org.norredex.launcher.accounts.Accounts;
import org.norredex.launcher.exception.BadLoginException;
import org.norredex.launcher.exception.MCNetworkException;
import org.norredex.launcher.exception.MigratedMojangAccountException;
import org.norredex.launcher.mojang.Yggdrasil;
import org.norredex.launcher.mojang.YggdrasilAccount;
import org.norredex.launcher.mojang.YggdrasilResponseAuth;

public class AddAccountController {
    /**
     * Public so the FXML loader can inject these controls by fx:id, which means the field names
     * must match the view.
     */
    public TextField fieldUsername;
    public PasswordField fieldPassword;
    public CheckBox checkboxPassword;
    public Text labelMessage;
    public Button btnLogin;
    public Button btnCancel;
    
    /**
     * Assigned on the worker thread only after doLogin returns, so it stays null until a login
     * succeeds.
     */
    private YggdrasilResponseAuth auth;
    private LoginController loginController;
    
    public YggdrasilResponseAuth getAuth() {
        return auth;
    }
    
    public void init(LoginController loginController) {
        this.loginController = loginController;
    }
    
    public void login(ActionEvent actionEvent) {
        // Both fields need at least one character, and spaces count, so a single space passes this
        // check.
        if (fieldPassword.getText().length() > 0 && fieldUsername.getText().length() > 0) {
            btnLogin.setDisable(true);
            btnCancel.setDisable(true);
            fieldUsername.setEditable(false);
            fieldPassword.setEditable(false);
            labelMessage.setText("Loging in...");
            // The values are read here on the JavaFX thread, because the worker thread must not
            // touch the controls.
            String username = fieldUsername.getText();
            String password = fieldPassword.getText();
            boolean savePassword = checkboxPassword.isSelected();
            // the network call runs beside the JavaFX thread, so that the dialog stays painted; what it changes is done back on it
            new Thread(() -> {
                try {
                    auth = Yggdrasil.doLogin(username, password, Launcher.getHTTPTimeout());

                    // Account registration, credential saving and closing the window all touch
                    // shared UI state, so they are queued back onto the JavaFX thread.
                    Platform.runLater(() -> {
                        Accounts.getInstance().putOrUpdate(new YggdrasilAccount(auth));

                        // Uses the checkbox state captured at click time, not its state when the
                        // response arrives.
                        if (savePassword) {
                            AccountLogins.getInstance().setLogin(auth, username, password);
                            AccountLogins.getInstance().write();
                        }

                        ((Stage) fieldPassword.getScene().getWindow()).close();
                    });
                } catch (MCNetworkException e) {
                    // Each known failure shows its own message in the dialog, and the window stays
                    // open for another attempt.
                    Platform.runLater(() -> labelMessage.setText(e.getMessage()));
                } catch (MigratedMojangAccountException e) {
                    Platform.runLater(() -> labelMessage.setText(e.getMessage()));
                } catch (BadLoginException e) {
                    Platform.runLater(() -> labelMessage.setText(e.getMessage()));
                } catch (Exception e) {
                    // Any other failure shows generic text and prints the stack trace to stderr.
                    Platform.runLater(() -> labelMessage.setText("Unexpected error"));
                    e.printStackTrace();
                } finally {
                    // runLater executes in submission order, so after a success the close queued
                    // above runs before this unlock.
                    Platform.runLater(() -> {
                        btnLogin.setDisable(false);
                        btnCancel.setDisable(false);
                        fieldUsername.setEditable(true);
                        fieldPassword.setEditable(true);
                    });
                }
            }, "AddAccount").start();
        } else {
            // No thread is started and the controls stay editable.
            labelMessage.setText("Empty username / password");
        }
    }
    
    /**
     * Closes without logging in and leaves auth unchanged.
     */
    public void cancel(ActionEvent actionEvent) {
        ((Stage) fieldPassword.getScene().getWindow()).close();
    }
}
