/*
 * Controller for the splash view. After FXML setup it queues the dark-mode update of the image
 * view on the JavaFX thread.
 */
package org.norredex.launcher.guifx;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.Initializable;
import javafx.scene.image.ImageView;

public class SplashController implements Initializable {

	public ImageView imageView;

	public void initialize(URL location, ResourceBundle resources) {
		Platform.runLater(() -> DarkMode.updateDarkMode(imageView));
	}
}
