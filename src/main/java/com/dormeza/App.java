/*
 * Starts the JavaFX desktop client. When the process is not elevated and was started from a native
 * .exe launcher, main relaunches it through an elevation prompt and exits. Otherwise JavaFX calls
 * start, which loads the login layout, adds the stylesheet and icon, and shows a maximized window.
 * Any failure in start is printed and ends the platform.
 */
package com.dormeza;

import com.dormeza.util.InstallerUtils;

import java.io.FileNotFoundException;
import java.net.URL;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class App extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        try {
            // getResource returns null for a missing file rather than throwing, so this check
            // turns a missing login layout into a fatal startup error.
            URL fxmlLocation = getClass().getResource("/com/dormeza/login.fxml");
            if (fxmlLocation == null) {
                throw new FileNotFoundException("Could not find login.fxml");
            }
            FXMLLoader loader = new FXMLLoader(fxmlLocation);
            Scene scene = new Scene(loader.load());
            
            // Load CSS directly
            URL cssLocation = getClass().getResource("/com/dormeza/app.css");
            if (cssLocation != null) {
                scene.getStylesheets().add(cssLocation.toExternalForm());
            }
            
            // The icon has its own catch, so a bad image only logs a message and never reaches the
            // outer handler that exits.
            try {
                URL iconUrl = getClass().getResource("/img/logo.png");
                if (iconUrl != null) {
                    Image icon = new Image(iconUrl.toExternalForm());
                    stage.getIcons().add(icon);
                }
            } catch (Exception e) {
                System.err.println("Could not load application icon: " + e.getMessage());
            }
            
            stage.setTitle("PNBCSP CLUB - Secure Workspace");
            stage.setMaximized(true);
            stage.setScene(scene);
            stage.show();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("FATAL ERROR during startup: " + e.getMessage());
            Platform.exit();
        }
    }

    public static void main(String[] args) {
        if (!InstallerUtils.isElevated()) {
            // Attempt to restart with Admin privileges using PowerShell and RunAs
            String currentCmd = ProcessHandle.current().info().command().orElse("");
            // Relaunch only from a native .exe other than java.exe. Start-Process passes the
            // executable alone, with no arguments, so under a plain JVM it falls through and
            // launches unelevated.
            if (!currentCmd.isEmpty() && currentCmd.toLowerCase().endsWith(".exe") && !currentCmd.toLowerCase().contains("java.exe")) {
                try {
                    // PowerShell's RunAs verb triggers a UAC prompt; single quotes are doubled for the quoted literal
                    new ProcessBuilder("powershell.exe", "-NoProfile", "-Command", 
                        "Start-Process -FilePath '" + currentCmd.replace("'", "''") + "' -Verb RunAs").start();
                    // The unelevated process exits once the elevated one is spawned. If spawning
                    // throws, control falls through to launch.
                    System.exit(0);
                    return;
                } catch (Exception e) {
                    // If this fails, we just can't get elevation
                }
            }
        }
        launch(args);
    }
}
