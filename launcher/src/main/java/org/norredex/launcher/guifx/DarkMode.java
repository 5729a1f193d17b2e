/*
 * Applies either the light or the dark stylesheet to the root of a node's scene, chosen by the
 * darkMode launcher setting.
 */
package org.norredex.launcher.guifx;

import javafx.scene.Node;

import org.norredex.launcher.LauncherSettings;

public class DarkMode {

    public static void updateDarkMode(Node control) {
        // Clears every stylesheet on the root first, so repeated toggles never stack both themes.
        // The node must already belong to a scene.
        control.getScene().getRoot().getStylesheets().clear();
        if (isDarkMode()) {
            // The name is resolved next to the LoginController class, so the stylesheets live in
            // its package.
            control.getScene().getRoot().getStylesheets().add(LoginController.class.getResource("style_dark.css").toExternalForm());
        } else {
            control.getScene().getRoot().getStylesheets().add(LoginController.class.getResource("style.css").toExternalForm());
        }
    }

    public static boolean isDarkMode() {
        return LauncherSettings.getInstance().getBoolean("darkMode");
    }

}
