/*
 * Controller behind textdialog.fxml, holding the title label and the text area. initialize adds a
 * listener that scrolls to the bottom on every text change, so appended lines stay in view. The
 * copy action puts the text on the AWT system clipboard with this object as owner. close finds its
 * window through the title label's scene, so it works only while the dialog is shown.
 */
package org.norredex.launcher.guifx;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

public class TextDialogController implements Initializable, ClipboardOwner {

	public TextArea textArea;
	public Label title;

	public void close(ActionEvent actionEvent) {
		Stage stage = (Stage) title.getScene().getWindow();
		stage.close();
	}

	public void copyClipboard(ActionEvent actionEvent) {
		StringSelection stringSelection = new StringSelection(textArea.getText());
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, this);
	}

	public void setTitle(String titleText) {
		title.setText(titleText);
	}

	public void setText(String text) {
		textArea.setText(text);
		textArea.appendText("");
	}

	public void appendText(String text) {
		textArea.appendText(text);
	}

	public String getText() {
		return textArea.getText();
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) { }

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		textArea.textProperty().addListener((observable, oldValue, newValue) -> textArea.setScrollTop(Double.MAX_VALUE));
	}
}
