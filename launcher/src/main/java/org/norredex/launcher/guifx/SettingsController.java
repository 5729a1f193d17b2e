/*
 * Builds and drives the launcher's settings panel, and must be set up by calling initialize once
 * the public control fields are filled in. Each checkbox made by addBool reads its boolean from
 * LauncherSettings and writes it back when the user clicks it. The memory combo stores the
 * selected index, and the extra JVM arguments are stored when Enter is pressed. The button
 * handlers ask for confirmation before resetting updater state or deleting config files, and they
 * report back through the LoginController. Other handlers show the log file in a dialog or test
 * the stored memory size.
 */
package org.norredex.launcher.guifx;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Scanner;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.norredex.launcher.GameProcess;
import org.norredex.launcher.Launcher;
import org.norredex.launcher.LauncherSettings;
import org.norredex.launcher.WorkingDirectory;
import org.norredex.launcher.updater.GameUpdater;
import org.norredex.util.DesktopUtils;
import org.norredex.util.JVMHelper;
import org.norredex.util.Memory;

public class SettingsController {

	public VBox vboxSettings;
	public ComboBox<String> memoryCombo;
	public TextField additionalArgs;
	public Hyperlink hyperlinkWorkingDir;
	public Button btnForceUpdate;
	public Button btnResetConfig;
	public Button btnShowLogs;

	/**
	 * Not tied to any settings key; it mirrors the static GameProcess.preferIPV4 flag instead.
	 */
	private CheckBox ipv4Box;
	private CheckBox videorecorderCheckBox;

	/**
	 * Receives status messages after a forced update or a config reset.
	 */
	private LoginController login;

	/**
	 * Calling this more than once adds duplicate checkboxes and combo entries, because it only
	 * appends to vboxSettings and memoryCombo.
	 */
	public void initialize(LoginController login) {
		this.login = login;

		// The order of these calls is the order the checkboxes appear in vboxSettings.
		addBool("Keep launcher open", "keepOpen", "Keeps launcher opened after game starts", false);
		addBool("Open logging console","logConsole","Opens a new window showing the log output of the running game",false);
		addBool("Start fullscreen","fullscreen", null, false);
		addBool("Save window position and size","restorewindow", null, false);
		addBool("Force High-performance GPU selection","intel_nvidia_gpu_fix", "(i.e. Enable nVidia GPU instead of Intel HD graphics)", false);
		addBool("Use FrameBuffer Objects" ,"useFBO", "FrameBuffer objects speed up texture updates and allow GUI effects", true);
		addBool("Animate GUI","useGUIAnimations", "Renders GUI effects when opening inventory/switching screens", true);
		addBool("Enable controller input","controllerInput", "Use gamepads and controllers as input device", false);
		videorecorderCheckBox = addBool("Enable videorecorder","videorecorder", "Enables the ingame video recording", false);
		addBool("Enable BASS library","basslibrary", "Needed by musicplayer and jukebox radio", true);
		addBool("Enable debug mode","debugmode", "Enables debug logging and ingame F4 menu", false);
		// A null option name makes addBool skip loading and saving, so the next line sets the
		// state from the static flag.
		ipv4Box = addBool("Prefer IPv4 (IPv6 fix)",null, "Only use this if you have login problems", false);
		ipv4Box.setSelected(GameProcess.preferIPV4);

		File mcUpdateFolder = new File(WorkingDirectory.getWorkingDirectory(), "updateFolder");
		boolean has = new File(mcUpdateFolder, "xuggler.jar").exists();
		// A programmatic setSelected fires no ActionEvent, so the stored "videorecorder" value is
		// not overwritten; only the box shown is cleared and disabled.
		if (!has) videorecorderCheckBox.setSelected(false);
		videorecorderCheckBox.setDisable(!has);

		memoryCombo.getItems().addAll("default", "800 MB","1 GB");		

		// The larger sizes are offered unless the JVM is 32-bit on Windows, so the same stored
		// index can name a different entry per platform; index 3 is "2 GB" only where that list
		// exists.
		if (!Launcher.isWindows || !Launcher.is32BitJVM) {
			memoryCombo.getItems().addAll("2 GB", "4 GB","6 GB", "8 GB", "12 GB", "16 GB");
		}

		memoryCombo.setTooltip(new Tooltip("Recommended: 2GB or more"));
		// Saves the position in the list, not the label, so the order of the entries above must
		// stay stable.
		memoryCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				LauncherSettings.getInstance().setInteger("memory",memoryCombo.getSelectionModel().getSelectedIndex());
			}
		});

		additionalArgs.setText(LauncherSettings.getInstance().getString("jvmargs", ""));

		int idx = LauncherSettings.getInstance().getInt("memory", 0);
		// For example, a stored index of 8 on a 32-bit Windows JVM (3 items) is clamped to 2,
		// which is "1 GB".
		if (idx >= memoryCombo.getItems().size()) idx = memoryCombo.getItems().size() - 1;
		if (idx < 0) idx = 0;
		// The listener is already registered, so this selection also writes the clamped index back
		// to the settings.
		memoryCombo.getSelectionModel().select(idx);

		final File workingDir = WorkingDirectory.getWorkingDirectory();
		hyperlinkWorkingDir.setText(workingDir.getAbsolutePath());
		hyperlinkWorkingDir.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				DesktopUtils.open(workingDir.toURI());
			}
		});

		// A TextField fires its action only on Enter, so edits left without pressing Enter are not
		// saved.
		additionalArgs.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				LauncherSettings.getInstance().setString("jvmargs", additionalArgs.getText().trim());
			}
		});

		ipv4Box.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent event) {
				// Only the static field changes here; nothing is written to LauncherSettings.
				GameProcess.preferIPV4 = ipv4Box.isSelected();
			}
		});

		// Each icon must exist on the classpath, since getResource's result is used directly.
		btnForceUpdate.setGraphic(new ImageView(new Image(getClass().getResource("/img/arrow_refresh.png").toExternalForm())));
		btnResetConfig.setGraphic(new ImageView(new Image(getClass().getResource("/img/cog_delete.png").toExternalForm())));
		btnShowLogs.setGraphic(new ImageView(new Image(getClass().getResource("/img/page_white_text.png").toExternalForm())));
	}

	/**
	 * def is the fallback given to the settings lookup when optionName has no stored value. The
	 * box is appended to vboxSettings and returned so callers can keep a reference to it.
	 */
	private CheckBox addBool(String description, String optionName, String tooltip, boolean def) {
		CheckBox box = new CheckBox(description);
		if (optionName != null) {
			box.setSelected(LauncherSettings.getInstance().getBoolean(optionName, def));
			box.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					LauncherSettings.getInstance().setBoolean(optionName, box.isSelected());
				}
			});
		}

		if (tooltip != null) {
			box.setTooltip(new Tooltip(tooltip));
		}

		vboxSettings.getChildren().add(box);
		return box;
	}

	/**
	 * Repeats the recorder-jar check from initialize, so the box can be updated after the update
	 * folder's contents change.
	 */
	public void updateSettings() {
		File mcUpdateFolder = new File(WorkingDirectory.getWorkingDirectory(), "updateFolder");
		boolean has = new File(mcUpdateFolder, "xuggler.jar").exists();
		if (!has) videorecorderCheckBox.setSelected(false);
		videorecorderCheckBox.setDisable(!has);
	}

	public void forceUpdate(ActionEvent actionEvent) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION,"Are you sure you want to delete the updateFolder? (May take a second or two)");
		alert.setHeaderText("Force update");
		alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.CANCEL);
		Optional<ButtonType> result = alert.showAndWait();
		// Closing the dialog without choosing gives an empty result or CANCEL, and then nothing
		// happens.
		if (result.isPresent() && result.get() == ButtonType.YES) {
			GameUpdater.resetState();
			login.setStatus("Forcing Minecraft & mod update");
		}
	}

	public void resetConfig(ActionEvent actionEvent) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION,"Are you sure you want to reset the configuration");
		alert.setHeaderText("Reset configuration");
		alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.CANCEL);
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.YES) {
			// Paths are relative to the working directory, and files that don't exist are skipped.
			LinkedList<File> toDelete = new LinkedList<>();
			toDelete.add(new File(WorkingDirectory.getWorkingDirectory(), "options.txt"));
			toDelete.add(new File(WorkingDirectory.getWorkingDirectory(), "optionsof.txt"));
			toDelete.add(new File(WorkingDirectory.getWorkingDirectory(), "config" + File.separator + "NorreDex.cfg"));
			toDelete.add(new File(WorkingDirectory.getWorkingDirectory(), "config" + File.separator + "ModLoader.cfg"));
			for (File f : toDelete) {
				if (f.exists()) f.delete();
			}
			login.setStatus("Reset config done");
		}
	}

	public void showLogFile(ActionEvent actionEvent) {
		StringBuilder logText = new StringBuilder();
		String title = "";
		Scanner scanner = null;
		try {
			File f = new File(WorkingDirectory.getWorkingDirectory(),"norredex.log");
			// The whole file is read line by line into memory, with each line ending in "\n".
			scanner = new Scanner(f);
			while (scanner.hasNext()) logText.append(scanner.nextLine()).append("\n");
			title = f.getAbsolutePath();
		} catch (FileNotFoundException e) {
			// The title stays empty in this case, while other read errors set it to "Cannot read
			// logfile".
			logText = new StringBuilder("Log file not found");
		} catch (Exception e) {
			title = "Cannot read logfile";
			logText = new StringBuilder(""+e.getLocalizedMessage());
		} finally {
			// Runs on every path, so the Scanner is closed even when reading fails.
			if (scanner != null) scanner.close();
		}

		// The title string becomes the alert's content text, and the log goes into the expandable
		// pane below it, which starts expanded.
		Alert dialog = new Alert(Alert.AlertType.INFORMATION,title);
		Label label = new Label("Log file:");

		TextArea textArea = new TextArea(logText.toString());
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
		dialog.getDialogPane().setExpanded(true);

		DarkMode.updateDarkMode(expContent);
		dialog.showAndWait();
	}

	public void testMem(ActionEvent actionEvent) {
		// Reads the saved index, which the combo listener keeps in step with the selection, and
		// converts it to megabytes. No dialog is shown when the result is not positive.
		int memory = Memory.getInMB(LauncherSettings.getInstance().getInt("memory", 0));
		if (memory > 0) {
			if (JVMHelper.checkMemorySetting(memory)) {
				Alert alert = new Alert(Alert.AlertType.INFORMATION,"Successfully started java with " + memory + "MB of memory!");
				alert.setHeaderText("Success");
				alert.showAndWait();
			} else {
				Alert alert = new Alert(Alert.AlertType.INFORMATION,"Cannot start java with " + memory + "MB of memory!");
				alert.setHeaderText("Error");
				alert.showAndWait();
			}
		}
	}
}
