/*
 * Drives the launcher's main window. It fills the tabs, account previews and combo box from the
 * shared Accounts model, and turns login, download and account actions into a LoginThread run.
 * login(boolean) allows a run only when no thread is live, the privacy prompt is accepted and the
 * memory setting is usable; it then locks the login controls. onLoginThreadEnded unlocks them,
 * shows the result and decides whether loginThread is cleared. Account skins are rendered in the
 * background by makePreview and cached by URL, while currentDownload, lastException and the static
 * privacyPolicy flag carry state between calls.
 */
package org.norredex.launcher.guifx;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.norredex.launcher.Launcher;
import org.norredex.launcher.LauncherSettings;
import org.norredex.launcher.LoginState;
import org.norredex.launcher.LoginThread;
import org.norredex.launcher.accounts.Account;
import org.norredex.launcher.accounts.Accounts;
import org.norredex.launcher.download.ExtraDownload;
import org.norredex.launcher.microsoft.MicrosoftAccount;
import org.norredex.launcher.mojang.YggdrasilResponseAuth;
import org.norredex.launcher.updater.GameUpdater;
import org.norredex.util.ImageLoader;
import org.norredex.util.JVMHelper;
import org.norredex.util.Memory;
import org.norredex.util.RenderCharacter;

public class LoginController implements Initializable {
    /**
     * Fallback head shown in the accounts tab whenever the per-account head image reports an
     * error.
     */
    private final Image steveHead = new Image(getClass().getResource("/img/stevehead.png").toExternalForm());
    /**
     * Static, so once it is accepted in this process every controller instance skips the privacy
     * prompt; initialize reloads it from the "acceptedPrivacy" setting.
     */
    private static boolean privacyPolicy = false;
    public BorderPane loginPane;
    public Label labelStatus;

    /**
     * Forwards each new string value of whatever observable it is attached to into setStatus,
     * which also makes the status label visible.
     */
    private final ChangeListener<String> messageListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            setStatus(newValue);
        }
    };
    public Accordion accordionNews;
    public Tab tabNews;
    public Tab tabDownload;
    public Tab tabSettings;
    public Tab tabAccounts;
    public Button buttonLogin;
    public HBox accountsPane;
    public VBox vboxAccount1;
    public ImageView imageAccount1;
    public Button loginAccount1;
    public VBox vboxAccount2;
    public ImageView imageAccount2;
    public Button loginAccount2;
    public StackPane paneProgress;
    public ProgressBar progressBar;
    public Label progressText;
    public Accordion accordionDownload;
    public ComboBox<Account> comboBoxUsername;
    public ListView<Account> listviewAccounts;
    public VBox vboxAccountControl;
    public ImageView accountImageHead;
    public StackPane paneStatus;
    public Text labelUsernameAccount;
    public Button btnRemoveAccount;
    public Button btnAddAccount;
    public Button btnDebug;
    public Button btnAddMicrosoftAccount;
    public Button btnDarkMode;

    /**
     * Showing labelStatus also shows paneStatus, through the visibility listener added in
     * initialize.
     */
    public void setStatus(String text) {
        labelStatus.setVisible(true);
        labelStatus.setText(text);
    }

    public void setProgressText(String text) {
        paneProgress.setVisible(true);
        progressText.setVisible(true);
        progressText.setText(text);
    }


    /**
     * Expects a fraction rather than a percent; stateChanged converts percent before calling this.
     */
    public void setProgress(double progress) {
        paneProgress.setVisible(true);
        progressBar.setVisible(true);
        progressBar.setProgress(progress);
    }

    /**
     * Numeric counterpart of messageListener, passing each new value as a double straight to
     * setProgress.
     */
    private final ChangeListener<Number> progressListener = new ChangeListener<Number>() {
        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            setProgress(newValue.doubleValue());
        }
    };

    /**
     * Set by update before an install or update run and cleared in onLoginThreadEnded; a non-null
     * value marks the current run as a download run.
     */
    private DownloadEntry currentDownload;
    private Image imgSteve = null;
    /**
     * Rendered skin images keyed by skin URL, so makePreview reuses them on later redraws; the
     * concurrent map tolerates gets and puts from more than one thread.
     */
    private final Map<String, Image> skinMap = new ConcurrentHashMap<>();
    /**
     * Non-null while a run is held; login refuses to start another run until it is cleared.
     */
    private LoginThread loginThread;
    private Throwable lastException;

    private final Vector<DownloadEntry> outdatedDownloads = new Vector<>();
    /**
     * Counts forced updates reported to onLoginThreadEnded over this controller's life; nothing in
     * this class resets it.
     */
    private int fails;
    private LoginState state;
    private SettingsController settingsController;
    private TextDialog dialog;

    /**
     * The login button stays disabled while the setup below runs and is enabled again near the
     * end.
     */
    public void initialize(URL location, ResourceBundle resources) {
        privacyPolicy = LauncherSettings.getInstance().getBoolean("acceptedPrivacy",
                false);
        buttonLogin.setDisable(true);
        // Registered before the label is hidden, so the following setVisible(false) also hides
        // paneStatus.
        labelStatus.visibleProperty().addListener((observable, oldValue, newValue)
                -> paneStatus.setVisible(newValue));
        labelStatus.setVisible(false);
        // Tab icons load at 16 by 16, keeping aspect ratio, without smoothing.
        tabNews.setGraphic(new ImageView(new Image(getClass().getResource
                ("/img/newspaper.png").toExternalForm(), 16, 16, true, false)));
        tabDownload.setGraphic(new ImageView(new Image(getClass().getResource
                ("/img/arrow_down.png").toExternalForm(), 16, 16, true, false)));
        tabSettings.setGraphic(new ImageView(new Image(getClass().getResource
                ("/img/wrench.png").toExternalForm(), 16, 16, true, false)));
        tabAccounts.setGraphic(new ImageView(new Image(getClass().getResource
                ("/img/user.png").toExternalForm(), 16, 16, true, false)));
        btnDarkMode.setGraphic(new ImageView(new Image(getClass().getResource
                ("/img/contrast.png").toExternalForm(), 16, 16, true, false)));

        String name1 = Accounts.getInstance().getAccountName(0);
        String name2 = Accounts.getInstance().getAccountName(1);
        String nname1 = Accounts.getInstance().getAccountName(0);
        boolean changedAccounts = false; // Use for re-drawing the head images.
        // The three cases cover one name being null while the other is not, and two non-null names
        // that differ; two nulls count as unchanged.
        if ((nname1 == null && name1 != null) || (nname1 != null && name1 == null) ||
                (name1 != null && !name1.equals(nname1))) {
            changedAccounts = true;
        }
        String nname2 = Accounts.getInstance().getAccountName(1);
        if ((nname2 == null && name2 != null) || (nname2 != null && name2 == null) ||
                (name2 != null && !name2.equals(nname2))) {
            changedAccounts = true;
        }
        // Passing true redraws both account previews; false leaves them as they are.
        updateAccountLabels(changedAccounts);

        labelStatus.setVisible(false);
        // The combo box and the accounts list view below share the same list from Accounts, so
        // additions and removals appear in both.
        comboBoxUsername.setItems(Accounts.getInstance().getAccounts());
        // Selects the first account only when one exists, since an empty list has nothing at index
        // 0.
        if (comboBoxUsername.getItems().size() > 0) {
            comboBoxUsername.getSelectionModel().select(0);
        }
        // Loads the download entries into the download accordion; the entries it returns are kept
        // for getOutdatedDownloads.
        outdatedDownloads.addAll(DownloadController.load(this, accordionDownload));
        // The settings tab content comes from its own FXML; its controller is given this
        // controller and kept for updateSettings and selectSettings.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("settings.fxml"));
        try {
            Node node = loader.load();
            SettingsController controller = loader.getController();
            controller.initialize(this);
            settingsController = controller;
            tabSettings.setContent(node);
        } catch (IOException e) {
            e.printStackTrace();
        }
        listviewAccounts.setItems(Accounts.getInstance().getAccounts());
        // Selecting an account shows its head, name and control box; clearing the selection hides
        // the box.
        listviewAccounts.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends Account> observable, Account oldValue, Account newValue) {
                if (newValue != null) {
                    // Loads a 128 by 128 head in the background (final argument true), so setImage
                    // below runs before the download finishes.
                    Image head = new Image("http://launcher-site.example/skins/uuid/" + newValue.getUserID
                            () + "/head?size=128", 128, 128, true, false, true);
                    // Any change of the error property swaps in steveHead on the FX thread.
                    head.errorProperty().addListener((failObservable, wasFailed, isFailed) -> Platform.runLater
                            (() -> accountImageHead.setImage(steveHead)));
                    accountImageHead.setImage(head);
                    labelUsernameAccount.setText(newValue.getUsername());
                    vboxAccountControl.setVisible(true);
                } else {
                    vboxAccountControl.setVisible(false);
                }
            }
        });
        btnAddAccount.setGraphic(new ImageView(new Image(getClass().getResource("/img/add.png").toExternalForm(), 16, 16, false, false)));
        btnAddMicrosoftAccount.setGraphic(new ImageView(new Image(getClass().getResource("/img/microsoft.png").toExternalForm(), 16, 16, false, false)));
        btnRemoveAccount.setGraphic(new ImageView(new Image(getClass().getResource("/img/delete.png").toExternalForm(), 16, 16, false, false)));
        // Renders previews only when a first account exists; makePreview itself handles a missing
        // second one.
        Account auth1 = Accounts.getInstance().getModelItem(0);
        if (auth1 != null) makePreview();
        buttonLogin.setDisable(false);
        // Deferred to a later FX pulse so dark-mode styling and the news load run after initialize
        // returns.
        Platform.runLater(() -> {
            DarkMode.updateDarkMode(btnDarkMode);
            NewsController.load(accordionNews);
        });
    }

    /**
     * Only the true case does any work, by redrawing both previews through makePreview.
     */
    public void updateAccountLabels(boolean renderSkins) {
        if (renderSkins) makePreview(); // Just re-render the preview.
    }

    /**
     * Built once and reused: a 112 by 236 image filled from the bundled skin via RenderCharacter.
     * The image is assigned before the read, so on IOException a blank image of that size is kept
     * and returned on every later call.
     */
    private Image buildSteve() {
        if (imgSteve == null) {
            try {
                imgSteve = new WritableImage(112, 236);
                SwingFXUtils.toFXImage(RenderCharacter.drawCharacter(ImageIO.read(getClass()
                        .getResourceAsStream("/img/steve.png"))), (WritableImage) imgSteve);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return imgSteve;
    }

    /**
     * Handles exactly two slots, 0 and 1, through parallel arrays so the loop treats both boxes
     * alike. A slot with no account is hidden; a slot with one shows the username on its button
     * and in its tooltip.
     */
    private void makePreview() {
        Account[] accounts = {Accounts.getInstance().getModelItem(0), Accounts.getInstance().getModelItem(1)};
        // Captured before the loop changes visibility, to tell a newly shown slot from one already
        // on screen.
        boolean[] wasVisible = {vboxAccount1.isVisible(), vboxAccount2.isVisible()};
        VBox[] vboxes = {vboxAccount1, vboxAccount2};
        ImageView[] imageViews = {imageAccount1, imageAccount2};
        Button[] loginButtons = {loginAccount1, loginAccount2};
        for (int i = 0; i < 2; i++) {
            vboxes[i].setVisible(accounts[i] != null);
            if (accounts[i] != null) {
                loginButtons[i].setText(accounts[i].getUsername());
                loginButtons[i].setTooltip(new Tooltip("Login as " + accounts[i].getUsername()));
                // Only a newly shown box gets the placeholder; an already visible one keeps its
                // current image until the skin below replaces it.
                if (!wasVisible[i]) {
                    Image steve = buildSteve();
                    imageViews[i].setImage(steve);
                }
                // The same string serves as the skinMap key.
                String skinUrl = "http://launcher-site.example/skins/uuid/" + accounts[i].getUserID() + "?rescale=true";
                Image cachedImage = skinMap.get(skinUrl);
                // Copy of the loop variable, because the anonymous loader below can only capture
                // an effectively final local.
                int index = i;
                if (cachedImage != null) {
                    imageViews[index].setImage(cachedImage);
                } else {
                    // Loads the skin in the background and renders it when done
                    ImageLoader bgLoader = new ImageLoader(skinUrl) {
                        @Override
                        public void done() {
                            try {
                                // When no image arrived, the slot falls back to the placeholder
                                // and nothing is cached.
                                if (image == null) {
                                    imageViews[index].setVisible(true);
                                    imageViews[index].setImage(buildSteve());
                                } else {
                                    // A loaded skin is rendered to a character image, copied into
                                    // an FX image of the same size, shown and cached.
                                    BufferedImage img = RenderCharacter.drawCharacter(image);
                                    imageViews[index].setVisible(true);
                                    WritableImage fximg = new WritableImage(img.getWidth(), img.getHeight());
                                    SwingFXUtils.toFXImage(img, fximg);
                                    imageViews[index].setImage(fximg);
                                    skinMap.put(URL, fximg);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // Uses the launcher-wide HTTP timeout, then starts the load; makePreview
                    // continues without waiting for it.
                    bgLoader.setTimeout(Launcher.HTTP_TIMEOUT);
                    bgLoader.execute();
                }
            }
        }
    }


    /**
     * Button handler; with no accounts it only shows a hint and starts nothing.
     */
    public void login(ActionEvent actionEvent) {
        if (Accounts.getInstance().getItemCount() > 0) {
            login(true);
        } else {
            setStatus("Please add an account in the accounts pane first");
        }
    }

    /**
     * An entry with no update that is already installed is uninstalled directly. Any other entry
     * becomes currentDownload and runs through login(false), which runs the thread without
     * starting the game; an installed entry that has an update, for example, takes that second
     * branch.
     */
    public void update(DownloadEntry downloadEntry) throws InterruptedException {
        ExtraDownload download = downloadEntry.getDownload();
        if (!download.hasUpdate() && download.isInstalled()) {
            downloadEntry.runUninstall();
            String downloadName = download.getName();
            setStatus(downloadName + " removed!");
        } else {
            currentDownload = downloadEntry;
            login(false);
        }
    }


    /**
     * Checks run in order: an existing thread blocks with an alert, a refused privacy prompt
     * returns, and a rejected memory setting returns after showing the settings tab. Only after
     * all three pass are the controls locked and the thread started.
     */
    private void login(boolean startGame) {
        if (loginThread != null) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "Game is already running");
            alert.setHeaderText("Cannot start game");
            alert.showAndWait();
            return;
        }
        if (!privacyPolicy) {
            ButtonType accept = new ButtonType("Accept", ButtonBar.ButtonData.OK_DONE);
            ButtonType deny = new ButtonType("Deny", ButtonBar.ButtonData.CANCEL_CLOSE);
            Button readPolicy = new Button("Please view our new privacy policy here.");
            readPolicy.setOnAction(new EventHandler<>() {
                @Override
                public void handle(ActionEvent e) {
                    Launcher.getInstance().getHostServices().showDocument("https://launcher-site.example/privacy");
                }
            });
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "", deny, accept);
            Image image = new Image("/img/cube64.png");
            ImageView imageView = new ImageView(image);
            alert.setGraphic(imageView);
            alert.setTitle("Notice:");
            alert.setHeaderText("We've updated our privacy policy.");
            alert.getDialogPane().setContent(readPolicy);
            alert.showAndWait();
            // Closing the dialog or choosing Deny gives a result other than accept, so nothing is
            // stored and no run starts.
            if (!Objects.equals(alert.getResult(), accept)) {
                return;
            }
            LauncherSettings.getInstance().setBoolean("acceptedPrivacy", true);
            privacyPolicy = true;
        }
        // A converted value of zero or less skips the JVM memory check below.
        int memory = Memory.getInMB(LauncherSettings.getInstance().getInt("memory", 0));
        if (memory > 0) {
            boolean memoryOk = JVMHelper.checkMemorySetting(memory);
            if (!memoryOk) {
                setStatus("Cannot start java with " + memory + "MB of memory!");
                selectSettings();
                return;
            }
        }
        boolean keepOpen = LauncherSettings.getInstance().getBoolean("keepOpen");
        loginThread = new LoginThread(this);
        loginThread.setStartGame(startGame);
        loginThread.setKeepOpen(keepOpen);
        String jvmArgs = LauncherSettings.getInstance().getString("jvmargs");
        if (jvmArgs != null && jvmArgs.length() > 0) {
            loginThread.setJvmArgs(jvmArgs);
        }
        // Clamps a negative value to 0.
        loginThread.setMemory(Math.max(memory, 0));
        Account auth = comboBoxUsername.getSelectionModel().getSelectedItem();
        loginThread.setAccount(auth);
        // skipLogin always returns false here.
        loginThread.setSkipAuth(skipLogin());
        // These controls stay disabled until onLoginThreadEnded re-enables them.
        comboBoxUsername.setDisable(true);
        progressText.setVisible(true);
        btnDebug.setVisible(false);
        buttonLogin.setDisable(true);
        loginAccount1.setDisable(true);
        loginAccount2.setDisable(true);
        // With console logging on, a new log dialog is created for each run; with it off, any
        // earlier dialog is hidden and dropped, so getLogWindow returns null.
        boolean logConsole = LauncherSettings.getInstance().getBoolean("logConsole");
        if (logConsole) {
            dialog = new TextDialog(this, "norredex.log", "Log");
        } else if (dialog != null) {
            dialog.setVisible(false);
            dialog = null;
        }
        loginThread.start();
    }

    private boolean skipLogin() {
        return false;
    }

    /**
     * Switches to the settings tab and focuses the memory selector so the rejected value can be
     * changed.
     */
    private void selectSettings() {
        tabSettings.getTabPane().getSelectionModel().select(tabSettings);
        settingsController.memoryCombo.requestFocus();
    }

    public DownloadEntry getCurrentDownload() {
        return currentDownload;
    }

    public Thread getLoginThread() {
        return loginThread;
    }

    public void setLoginThread(LoginThread loginThread) {
        this.loginThread = loginThread;
    }

    public void updateSettings() {
        settingsController.updateSettings();
    }

    public Vector<DownloadEntry> getOutdatedDownloads() {
        return outdatedDownloads;
    }

    /**
     * Called at the end of a run. wasInstallDownload is read first because currentDownload is
     * cleared further down. On a forced update, the first two failures use a soft reset and later
     * ones a full reset: fails values 1 and 2 call resetStateSoft, 3 and above call resetState.
     */
    public void onLoginThreadEnded(LoginState loginState, String message, Throwable lastException, boolean forceUpdate) {
        boolean wasInstallDownload = getCurrentDownload() != null;
        try {
            if (forceUpdate) {
                fails++;
                if (fails <= 2) {
                    GameUpdater.resetStateSoft();
                } else {
                    GameUpdater.resetState();
                }
            }
            // An exception takes precedence over the message: its text goes to the status line and
            // to an error dialog, titled "Update failed" when the state is UPDATEFAILED.
            if (lastException != null) {
                setStatus(lastException.getMessage());
                String errorTitle = loginState == LoginState.UPDATEFAILED ? "Update failed" : "Exception occured";
                showErrorDialog(errorTitle, lastException);
            } else {
                setStatus(message);
            }
            // The debug button and the stored exception let debugException reopen the same trace
            // later.
            btnDebug.setVisible(lastException != null);
            this.lastException = lastException;
            comboBoxUsername.setDisable(false);
            buttonLogin.setDisable(false);
            loginAccount1.setDisable(false);
            loginAccount2.setDisable(false);
            progressBar.setVisible(false);
            progressText.setText("");
            progressBar.setProgress(0);
            // Restores the label only when its text had been switched to "Cancel".
            if (buttonLogin.getText().equals("Cancel")) {
                buttonLogin.setText("Login");
            }
            if (getCurrentDownload() != null) {
                currentDownload.onLoginThreadEnded();
            }
            currentDownload = null;
        } finally {
            // Inside finally so it runs even if the UI steps above throw. The reference is kept
            // only after a LOGINDONE run that was not a download, so login keeps refusing with
            // "Game is already running"; download runs and every other state clear it.
            if (wasInstallDownload || loginState != LoginState.LOGINDONE) {
                loginThread = null;
            }
        }
    }

    /**
     * Static so it can be called without a controller instance. title becomes the alert's content
     * text, and the full stack trace goes into a read-only, wrapping text area in the expandable
     * section.
     */
    public static void showErrorDialog(String title, Throwable lastException) {
        Alert dialog = new Alert(Alert.AlertType.ERROR, title);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        lastException.printStackTrace(pw);
        String exceptionText = sw.toString();
        Label label = new Label("The exception stacktrace was:");
        TextArea textArea = new TextArea(exceptionText);
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);
        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(label, 0, 0);
        expContent.add(textArea, 0, 1);
        dialog.getDialogPane().setExpandableContent(expContent);
        dialog.showAndWait();
    }

    /**
     * progress is a percentage: 45, for example, becomes 0.45 for the progress bar.
     */
    public void stateChanged(String fileName, int progress) {
        setProgressText(fileName);
        setProgress(progress / 100d);
    }

    /**
     * Selects slot 0's account in the combo box so login picks it up, then starts a game run; an
     * empty slot does nothing.
     */
    public void loginAccount1(ActionEvent actionEvent) {
        Account auth = Accounts.getInstance().getModelItem(0);
        if (auth != null) {
            comboBoxUsername.getSelectionModel().select(auth);
            login(true);
        }
    }

    /**
     * Same as loginAccount1, for slot 1.
     */
    public void loginAccount2(ActionEvent actionEvent) {
        Account auth = Accounts.getInstance().getModelItem(1);
        if (auth != null) {
            comboBoxUsername.getSelectionModel().select(auth);
            login(true);
        }
    }

    public void addAccount(ActionEvent actionEvent) {
        showAddAccountStage();
    }

    /**
     * Opens a modal dialog owned by the main window and blocks until it closes. The accounts are
     * then written and the previews redrawn whatever happened in the dialog, and the controller's
     * auth result is returned; an FXML load failure returns null.
     */
    public YggdrasilResponseAuth showAddAccountStage() {
        Stage stage = new Stage();

        Window parentWindow = loginPane.getScene().getWindow();
        stage.initOwner(parentWindow);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Login");

        // Copies the parent's icons; the cast requires the main window to be a Stage.
        stage.getIcons().addAll(((Stage) parentWindow).getIcons());

        FXMLLoader loader = new FXMLLoader(getClass().getResource("addaccount.fxml"));
        Parent load = null;
        try {
            load = loader.load();
            AddAccountController controller = loader.getController();
            controller.init(this);
            stage.setScene(new Scene(load));
            stage.showAndWait();
            Accounts.getInstance().write();
            updateAccountLabels(true);
            return controller.getAuth();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Acts on the list view selection and removes by that account's user ID only after a YES
     * answer; Cancel or closing the dialog leaves the accounts unchanged.
     */
    public void removeAccount(ActionEvent actionEvent) {
        Account auth = listviewAccounts.getSelectionModel().getSelectedItem();
        if (auth != null) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Are you sure you want to remove this account?");
            alert.setHeaderText("Remove account");
            alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.CANCEL);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.YES) {
                Accounts.getInstance().removeID(auth.getUserID());
                updateAccountLabels(true);
            }
        }
    }

    /**
     * Reopens the trace kept from the last run; does nothing when that run had no exception.
     */
    public void debugException(ActionEvent actionEvent) {
        if (lastException != null) {
            showErrorDialog("Debug", lastException);
        }
    }


    /**
     * Overload that supplies the default dialog title.
     */
    public MicrosoftAccount addMsAccount() {
        return addMsAccount("Login with a Microsoft Account");
    }


    /**
     * Same modal flow as showAddAccountStage, but loads microsoft.fxml and returns the
     * controller's account, or null when loading fails.
     */
    public MicrosoftAccount addMsAccount(String title) {
        Stage stage = new Stage();
        Window parentWindow = loginPane.getScene().getWindow();
        stage.initOwner(parentWindow);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(title);
        stage.getIcons().addAll(((Stage) parentWindow).getIcons());
        FXMLLoader loader = new FXMLLoader(getClass().getResource("microsoft.fxml"));
        Parent parent = null;
        try {
            parent = loader.load();
            AddMicrosoftAccountController controller = loader.getController();
            controller.init(this);
            stage.setScene(new Scene(parent));
            stage.showAndWait();
            Accounts.getInstance().write();
            updateAccountLabels(true);
            return controller.getAccount();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null when console logging was off for the last run.
     */
    public TextDialog getLogWindow() {
        return dialog;
    }

    /**
     * Flips the stored darkMode flag, restyles, and clears the news panes before reloading them so
     * the reload starts from an empty accordion.
     */
    public void switchDarkMode(ActionEvent actionEvent) {
        LauncherSettings.getInstance().setBoolean("darkMode", !LauncherSettings.getInstance().getBoolean("darkMode"));
        DarkMode.updateDarkMode(btnDarkMode);
        accordionNews.getPanes().clear();
        NewsController.load(accordionNews);
    }
}
