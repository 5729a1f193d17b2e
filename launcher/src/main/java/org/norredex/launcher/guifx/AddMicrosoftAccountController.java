/*
 * Controller for a Microsoft device-code login. init creates a MicrosoftAuthProcess bound to this
 * controller and asks it for a device code. updateAuthCode then shows the user code and stores the
 * verification address that openLink opens in the browser. onLogin asks the process whether the
 * user has finished and closes the dialog on success. getAccount then returns the account held by
 * the process.
 */
package org.norredex.launcher.guifx;

import java.util.Map;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.stage.Stage;

import org.norredex.launcher.Launcher;
import org.norredex.launcher.microsoft.MicrosoftAccount;
import org.norredex.launcher.microsoft.MicrosoftAuthProcess;

public class AddMicrosoftAccountController {
    private MicrosoftAuthProcess auth;
    public LoginController loginForm;
    @FXML
    public Button login;
    @FXML
    public Button cancel;
    @FXML
    public Label msgLabel;
    @FXML
    public Hyperlink msgVerificationURL;
    @FXML
    public TextField msgUserCode;
    @FXML
    public Button btnCopyCode;
    /**
     * Default page, replaced by the verification address once updateAuthCode runs.
     */
    private String url = "https://microsoft.com/link";

    public void init(LoginController controller) {
        loginForm = controller;

        auth = new MicrosoftAuthProcess(this);
        // Deferred with runLater so init returns first, but the token request itself still runs on
        // the JavaFX thread.
        Platform.runLater(() -> {
            try {
                auth.acquireDeviceToken();
            } catch (Exception ex) {
                LoginController.showErrorDialog("Unable to get a login code from Microsoft", ex);
            }
        });
    }

    /**
     * Can be called from a worker thread, because every control change is queued with runLater.
     */
    public void updateAuthCode(MicrosoftAuthProcess.MicrosoftAuthDeviceAuth authInfo){
        Platform.runLater(() -> {
            url = authInfo.verificationUri;
            msgVerificationURL.setText("Login using your browser");
            msgUserCode.setText(authInfo.userCode);
            System.out.println(authInfo.userCode);
        });
    }

    public void onLogin(){
        login.setDisable(true);

        // The button is disabled at once, and the finally re-enables it whether the check
        // succeeds, fails or throws.
        Platform.runLater(() -> {
            try {
                msgLabel.setText("");
                if (auth.checkLogin()){
                    getStage().close();
                } else {
                    msgLabel.setText("Unsuccessful auth: Please try again!");
                }
            }catch (Exception e) {
                LoginController.showErrorDialog("Error", e);
            }finally {
                login.setDisable(false);
            }
        });
    }

    public void onCancel(){
        getStage().close();
    }

    /**
     * Updates the label directly, so it must be called on the JavaFX thread.
     */
    public void setMessage(String message){
        msgLabel.setText(message);
    }

    public MicrosoftAccount getAccount(){
        return auth.getAccount();
    }

    public Stage getStage(){
        return (Stage) login.getScene().getWindow();
    }

    /**
     * Puts the shown code on the system clipboard as plain text and reports the result in the
     * button's label.
     */
    public void copyCode(ActionEvent actionEvent) {
        try {
            Clipboard.getSystemClipboard().setContent(Map.of(DataFormat.PLAIN_TEXT, msgUserCode.getText()));
            btnCopyCode.setText("The code has been copied to your clipboard!");
        } catch (Exception ignored){
            btnCopyCode.setText("Error: Could not copy the code. Please enter the code manually.");
        }
    }

    /**
     * If the browser cannot be opened, nothing is shown, so the user must open the page by hand.
     */
    public void openLink(ActionEvent actionEvent) {
        try {
            Launcher.getInstance().getHostServices().showDocument(url);
        } catch (Exception ignored){

        }
    }
}
