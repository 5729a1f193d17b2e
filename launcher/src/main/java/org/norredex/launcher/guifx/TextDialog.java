/*
 * Opens a separate window loaded from textdialog.fxml and passes its title and text to that
 * controller. setText and appendLine post their updates through Platform.runLater, so other
 * threads can call them, and both add a trailing newline.
 */
package org.norredex.launcher.guifx;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class TextDialog {

	private final Stage stage;
	private TextDialogController controller;

	/**
	 * This creates a Stage, so it has to run on the JavaFX application thread.
	 */
	public TextDialog(LoginController login, String title, String text) {
		stage = new Stage();
		stage.setTitle(title);

		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("textdialog.fxml"));
			Parent root = loader.load();
			stage.setScene(new Scene(root));
			controller = loader.getController();
			DarkMode.updateDarkMode(root);
		} catch (IOException e) {
			e.printStackTrace();
		}
		controller.setTitle(title);
		controller.setText(text);

	}

	public void setText(final String text) {
		Platform.runLater(() -> controller.setText(text + "\n"));
	}

	public void appendLine(final String line) {
		Platform.runLater(() -> controller.appendText(line + "\n"));
	}


	/**
	 * Calls show and hide directly, unlike the text methods, so it should be called from the
	 * JavaFX thread.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			stage.show();
		} else {
			stage.hide();
		}
	}
}
