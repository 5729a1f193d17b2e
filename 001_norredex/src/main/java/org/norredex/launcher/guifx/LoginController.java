package org.norredex.launcher.guifx;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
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

import org.norredex.launcher.LauncherSettings;
import org.norredex.launcher.LoginState;
import org.norredex.launcher.LoginThread;
import org.norredex.launcher.accounts.Account;
import org.norredex.launcher.accounts.Accounts;
import org.norredex.launcher.download.ExtraDownload;
import org.norredex.launcher.microsoft.MicrosoftAuthWindow;
import org.norredex.launcher.mojang.YggdrasilResponseAuth;
import org.norredex.launcher.updater.GameUpdater;
import org.norredex.util.ImageLoader;
import org.norredex.util.JVMHelper;
import org.norredex.util.Memory;
import org.norredex.util.RenderCharacter;

public class LoginController implements Initializable {
	private final Image steveHead = new Image(this.getClass().getResource("/img/stevehead.png").toExternalForm());
	public BorderPane loginPane;
	public Label labelStatus;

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

	public void setStatus(String s) {
		labelStatus.setVisible(true);
		labelStatus.setText(s);
	}

	
	public void setProgressText(String s) {
		paneProgress.setVisible(true);
		progressText.setVisible(true);
		progressText.setText(s);
	}
	
	public void setProgress(double progress) {
		paneProgress.setVisible(true);
		progressBar.setVisible(true);
		progressBar.setProgress(progress);
	}

	private final ChangeListener<Number> progressListener = new ChangeListener<Number>() {
		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			setProgress(newValue.doubleValue());
		}
	};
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

	private DownloadEntry currentDownload;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		buttonLogin.setDisable(true);
		// the status pane follows the visibility of the status label
		labelStatus.visibleProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				paneStatus.setVisible(newValue);
			}
		});
		labelStatus.setVisible(false);

		tabNews.setGraphic(
				new ImageView(new Image(this.getClass().getResource("/img/newspaper.png").toExternalForm(), 16, 16, true, true)));
		tabDownload.setGraphic(
				new ImageView(new Image(this.getClass().getResource("/img/arrow_down.png").toExternalForm(), 16, 16, true, true)));
		tabSettings.setGraphic(
				new ImageView(new Image(this.getClass().getResource("/img/wrench.png").toExternalForm(), 16, 16, true, true)));
		tabAccounts.setGraphic(
				new ImageView(new Image(this.getClass().getResource("/img/user.png").toExternalForm(), 16, 16, true, true)));

		String name1 = Accounts.getInstance().getAccountName(0);
		String name2 = Accounts.getInstance().getAccountName(1);
		
		
		String nname1 = Accounts.getInstance().getAccountName(0);
		boolean changedAccounts = false;
		if ((nname1==null && name1!=null) || (nname1!=null && name1==null) || (name1!=null && !name1.equals(nname1))) {
			changedAccounts=true;
		}
		String nname2 = Accounts.getInstance().getAccountName(1);
		if ((nname2==null && name2!=null) || (nname2!=null && name2==null) || (name2!=null && !name2.equals(nname2))) {
			changedAccounts=true;
		}
		updateAccountLabels(changedAccounts);

		labelStatus.setVisible(false);
		comboBoxUsername.setItems(Accounts.getInstance().getAccounts());
		if (comboBoxUsername.getItems().size() > 0) {
			comboBoxUsername.getSelectionModel().select(0);
		}
		
		NewsController.load(accordionNews);
		outdatedDownloads.addAll(DownloadController.load(this, accordionDownload));
		
		FXMLLoader loader = new FXMLLoader(this.getClass().getResource("settings.fxml"));
		try {
		Node node = loader.load();
		SettingsController controller = loader.getController();
		controller.initialize(this);
		settingsController=controller;
		tabSettings.setContent(node);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		listviewAccounts.setItems(Accounts.getInstance().getAccounts());
		listviewAccounts.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Account>() {
			@Override
			public void changed(ObservableValue<? extends Account> observable, Account oldValue, Account newValue) {
				if (newValue != null) {
					accountImageHead.setImage(steveHead);
					try {
						String url = "http://skins.example/skins/uuid/" + newValue.getUserID() + "/head?size=32";
						ImageLoader bgLoader = new ImageLoader(url) {
							public void done() {
								BufferedImage img = image;
								if (img != null) {
									Platform.runLater(() -> {
										WritableImage fximg = new WritableImage(img.getWidth(), img.getHeight());
										SwingFXUtils.toFXImage(img, fximg);
										accountImageHead.setSmooth(false);
										accountImageHead.setImage(fximg);
									});
								}
							};
						};
						bgLoader.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}

					labelUsernameAccount.setText(newValue.getUsername());
					vboxAccountControl.setVisible(true);
				} else {
					vboxAccountControl.setVisible(false);
				}

			}
		});
		
		btnAddAccount.setGraphic(
				new ImageView(new Image(this.getClass().getResource("/img/add.png").toExternalForm(), 16, 16, false, false)));
		btnAddMicrosoftAccount.setGraphic(
				new ImageView(new Image(this.getClass().getResource("/img/microsoft.png").toExternalForm(), 16, 16, false, false)));
		btnRemoveAccount.setGraphic(
				new ImageView(new Image(this.getClass().getResource("/img/delete.png").toExternalForm(), 16, 16, false, false)));
		
		Account auth1 = Accounts.getInstance().getModelItem(0);
		if (auth1 != null) {
			makePreview();
		}
		buttonLogin.setDisable(false);
	}

	public void updateAccountLabels(boolean renderSkins) {
		if (renderSkins) {
			makePreview();
		}
	}

	private BufferedImage imgSteve = null;

	private Map<String, BufferedImage> skinMap = new ConcurrentHashMap<>();

	private LoginThread loginThread;

	private BufferedImage buildSteve() {
		if (imgSteve == null) {
			try {
				imgSteve = RenderCharacter
						.drawCharacter(ImageIO.read(this.getClass().getResourceAsStream("/img/steve.png")));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return this.imgSteve;
	}

	private void makePreview() {
		Account[] auth = new Account[] { Accounts.getInstance().getModelItem(0),
				Accounts.getInstance().getModelItem(1) };
		boolean[] wasVisible = new boolean[] { vboxAccount1.isVisible(), vboxAccount2.isVisible() };
		VBox[] vboxes = new VBox[] { vboxAccount1, vboxAccount2 };
		ImageView[] label = new ImageView[] { imageAccount1, imageAccount2 };
		Button[] button = new Button[] { loginAccount1, loginAccount2 };

		for (int i = 0; i < 2; i++) {
			vboxes[i].setVisible(auth[i] != null);
			if (auth[i] != null) {
				button[i].setText(auth[i].getUsername());
				button[i].setTooltip(new Tooltip("Login as " + auth[i].getUsername()));
				if (!wasVisible[i]) {
					BufferedImage img1 = buildSteve();
					WritableImage img = new WritableImage((int) img1.getWidth(), (int) img1.getHeight());
					SwingFXUtils.toFXImage(img1, img);
					label[i].setImage(img);
				}
				String URL = "http://skins.example/skins/uuid/" + auth[i].getUserID() + "?rescale=true";
				BufferedImage imgPr = this.skinMap.get(URL);
				int idx = i;
				if (imgPr != null) {
					WritableImage img = new WritableImage((int) imgPr.getWidth(), (int) imgPr.getHeight());
					SwingFXUtils.toFXImage(imgPr, img);
					label[idx].setImage(img);
				} else {
					ImageLoader bgLoader = new ImageLoader(URL) {
						@Override
						public void done() {
							try {
								if (image == null) {
									// no skin loaded, fall back to steve
									label[idx].setVisible(true);
									BufferedImage steve = buildSteve();
									WritableImage img = new WritableImage((int) steve.getWidth(), (int) steve.getHeight());
									SwingFXUtils.toFXImage(steve, img);
									label[idx].setImage(img);
								} else {
									// image was found!
									BufferedImage img = RenderCharacter.drawCharacter(image);
									skinMap.put(URL, img);
									label[idx].setVisible(true);
									WritableImage fximg = new WritableImage((int) img.getWidth(), (int) img.getHeight());
									SwingFXUtils.toFXImage(img, fximg);
									label[idx].setImage(fximg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					bgLoader.setTimeout(3 * 10000);
					bgLoader.execute();
				}
			}
		}
	}

	public void login(ActionEvent actionEvent) {
		login(true);
	}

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
	
	private boolean skipLogin() {
		// currently always false
		return false;
	}

	private void login(boolean startGame) {
		if (loginThread != null) {
			Alert alert = new Alert(AlertType.INFORMATION, "Game is already running");
			alert.setHeaderText("Cannot start game");
			alert.showAndWait();
			return;
		}
		int memory = Memory.getInMB(LauncherSettings.getInstance().getInt("memory", 0));
		if (memory > 0) {
			boolean b = JVMHelper.checkMemorySetting(memory);
			if (!b) {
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
		if (jvmArgs!=null && jvmArgs.length()>0) {
			loginThread.setJvmArgs(jvmArgs);
		}
		loginThread.setMemory(memory > 0 ? memory : 0);
		
		Account auth = comboBoxUsername.getSelectionModel().getSelectedItem();
		loginThread.setAuth(auth);
		loginThread.setSkipAuth(skipLogin());
		comboBoxUsername.setDisable(true);
		progressText.setVisible(true);
		btnDebug.setVisible(false);
		buttonLogin.setDisable(true);
		loginAccount1.setDisable(true);
		loginAccount2.setDisable(true);
		boolean logConsole = LauncherSettings.getInstance().getBoolean("logConsole");
		if (logConsole) {
			dialog = new TextDialog(this, "norredex.log", "Log");
		}
		
		loginThread.start();			
	}

	private void selectSettings() {
		tabSettings.getTabPane().getSelectionModel().select(tabSettings);
		settingsController.memoryCombo.requestFocus();
	}

	private Vector<DownloadEntry> outdatedDownloads=new Vector<>();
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

	private int fails;
	private LoginState state;
	private SettingsController settingsController;
	
	private TextDialog dialog;

	public void onLoginThreadEnded(LoginState loginState, String message, Throwable lastException, boolean forceUpdate) {
		boolean wasInstallDownload = getCurrentDownload() != null;
		
		try {
			if (forceUpdate) {
				// soft reset for the first failures, full reset afterwards
				fails++;
				if (fails <= 2) {
					GameUpdater.resetStateSoft();
				} else {
					GameUpdater.resetState();
				}
			}
			if (lastException != null) {
				setStatus(lastException.getMessage());
				String m = state == LoginState.UPDATEFAILED ? "Update failed" : "Exception occured";
				showErrorDialog(m, lastException);
			} else {
				setStatus(message);
			}
			btnDebug.setVisible(lastException != null);
			comboBoxUsername.setDisable(false);
			buttonLogin.setDisable(false);
			loginAccount1.setDisable(false);
			loginAccount2.setDisable(false);
			progressBar.setVisible(false);
			progressText.setText("");
			progressBar.setProgress(0);
			if (buttonLogin.getText().equals("Cancel")) {
				buttonLogin.setText("Login");
			}
			if (getCurrentDownload()!=null) {
				currentDownload.onLoginThreadEnded();
			}
			currentDownload = null;
		} finally {
			if (wasInstallDownload || state!=LoginState.LOGINDONE) {
				loginThread=null;
			}
		}
	}

	public static void showErrorDialog(String m, Throwable lastException) {
		// Create expandable Exception.
		Alert dialog = new Alert(AlertType.ERROR, m);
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

		// Set expandable Exception into the dialog pane.
		dialog.getDialogPane().setExpandableContent(expContent);
		dialog.showAndWait();
	}

	public void stateChanged(String fileName, int progress) {
		setProgressText(fileName);
		setProgress(((double) progress) / 100d);
	}

	public void loginAccount1(ActionEvent actionEvent) {
		Account auth = Accounts.getInstance().getModelItem(0);
		if (auth!=null) {
			comboBoxUsername.getSelectionModel().select(auth);
			login(true);
		}
	}

	public void loginAccount2(ActionEvent actionEvent) {
		Account auth = Accounts.getInstance().getModelItem(1);
		if (auth!=null) {
			comboBoxUsername.getSelectionModel().select(auth);
			login(true);
		}
	}

	public void addAccount(ActionEvent actionEvent) {
		showAddAccountStage();
	}

	public YggdrasilResponseAuth showAddAccountStage() {
		Stage stage = new Stage();

		Window parentWindow = loginPane.getScene().getWindow();
		stage.initOwner(parentWindow);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setTitle("Login");

		stage.getIcons().addAll(((Stage) parentWindow).getIcons());

		FXMLLoader loader = new FXMLLoader(this.getClass().getResource("addaccount.fxml"));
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

	public void removeAccount(ActionEvent actionEvent) {
		Account auth = listviewAccounts.getSelectionModel().getSelectedItem();
		if (auth != null) {
			Alert alert = new Alert(AlertType.CONFIRMATION, "Are you sure you want to remove this account?");
			alert.setHeaderText("Remove account");
			alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.CANCEL);
			Optional<ButtonType> result = alert.showAndWait();
			if (result.isPresent()) {
				if (result.get() == ButtonType.YES) {
					Accounts.getInstance().removeID(auth.getUserID());
					updateAccountLabels(true);
				}
			}
		}
	}

	public void debugException(ActionEvent actionEvent) {
		if (loginThread!=null && loginThread.lastException!=null) {
			showErrorDialog("Debug", loginThread.lastException);
		}
	}

	public void addMsAccount(ActionEvent actionEvent) {
		MicrosoftAuthWindow msa = new MicrosoftAuthWindow();
		msa.setCallback(() -> {
			if (msa.getAccount()!=null) {
				Accounts.getInstance().putOrUpdate(msa.getAccount());
			}
		});
		msa.initialize(null, null);
	}


	public TextDialog getLogWindow() {
		return dialog;
	}
}
