/*
 * Handles sign-in. login checks the form on the FX thread, then verifies the credentials in a
 * background Task. The Task's handlers run back on the FX thread: on success they switch the
 * window's scene, and on failure they re-enable the button and show a toast. The returned
 * UserSession decides the next scene: admin console, user dashboard, or, for non-admins during
 * maintenance, a maintenance screen.
 */
package com.dormeza.controller;

import com.dormeza.App;
import com.dormeza.model.UserSession;
import com.dormeza.util.DBConnection;
import com.dormeza.util.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.mindrot.jbcrypt.BCrypt;

public class LoginController {

    /**
     * Fixed UTC+05:30 offset for the expiry comparison, so "today" does not depend on the host's
     * time zone.
     */
    private static final ZoneOffset INDIA_OFFSET = ZoneOffset.ofHoursMinutes(5, 30);

    @FXML private TextField emailField;
    @FXML private PasswordField passwordField;
    @FXML private Button loginButton;

    @FXML
    public void login(ActionEvent event) {
        String email = emailField.getText().trim();
        String password = passwordField.getText();

        // Email is trimmed but the password is not, so surrounding spaces are part of the
        // password.
        if (email.isEmpty() || password.isEmpty()) {
            showToast("Please enter both email and password.", Toast.ToastType.ERROR);
            return;
        }

        // Stays disabled until a failure or navigation error re-enables it, which blocks duplicate
        // submissions.
        loginButton.setDisable(true);

        Task<UserSession> loginTask = new Task<UserSession>() {
            @Override
            protected UserSession call() throws Exception {
                try (Connection connection = DBConnection.connect()) {
                    // A null connection is turned into an exception so it reaches setOnFailed and
                    // is shown as a toast.
                    if (connection == null) throw new SQLException("Could not connect to database.");

                    String sql = "SELECT * FROM users WHERE email=?";
                    try (PreparedStatement statement = connection.prepareStatement(sql)) {
                        statement.setString(1, email);

                        try (ResultSet rs = statement.executeQuery()) {
                            if (rs.next()) {
                                String hashedPassword = rs.getString("password");
                                boolean passwordMatch = false;
                                boolean needsMigration = false;

                                // Plain-text passwords are accepted once and then rehashed with BCrypt
                                try {
                                    // Values with a BCrypt prefix are verified with checkpw, and
                                    // anything else is compared as plain text. checkpw throws
                                    // IllegalArgumentException on a malformed hash, and the catch
                                    // falls back to the plain comparison.
                                    if (hashedPassword.startsWith("$2a$") || 
                                        hashedPassword.startsWith("$2b$") || 
                                        hashedPassword.startsWith("$2y$")) {
                                        passwordMatch = BCrypt.checkpw(password, hashedPassword);
                                    } else {
                                        passwordMatch = password.equals(hashedPassword);
                                        needsMigration = passwordMatch;
                                    }
                                } catch (IllegalArgumentException e) {
                                    passwordMatch = password.equals(hashedPassword);
                                    needsMigration = passwordMatch;
                                }

                                if (!passwordMatch) {
                                    throw new Exception("Invalid email or password.");
                                }

                                // A plain-text match is rehashed and stored, so the next login
                                // takes the BCrypt branch. This runs before the approval and
                                // expiry checks, so unapproved or expired accounts are migrated
                                // too.
                                if (needsMigration) {
                                    String newHash = BCrypt.hashpw(password, BCrypt.gensalt());
                                    String updateSql = "UPDATE users SET password=? WHERE email=?";
                                    try (PreparedStatement updateStmt = connection.prepareStatement(updateSql)) {
                                        updateStmt.setString(1, newHash);
                                        updateStmt.setString(2, email);
                                        updateStmt.executeUpdate();
                                    }
                                }

                                // Checks run in order: password, then approval, then expiry. A
                                // wrong password never reveals whether the account is pending or
                                // expired.
                                boolean approved = rs.getBoolean("approved");
                                if (!approved) throw new Exception("Account pending approval.");

                                LocalDate expiry = rs.getDate("expiry_date").toLocalDate();
                                // Only an expiry strictly before today fails, so an account still
                                // works on its expiry day.
                                if (expiry.isBefore(LocalDate.now(Clock.system(INDIA_OFFSET)))) {
                                    throw new Exception("Account Expired");
                                }

                                String name = rs.getString("name");
                                boolean isAdmin = rs.getBoolean("is_admin");
                                int id = rs.getInt("id");
                                
                                return new UserSession(id, email, name, expiry, isAdmin);
                            } else {
                                throw new Exception("Invalid email or password.");
                            }
                        }
                    }
                }
            }
        };

        loginTask.setOnSucceeded(e -> {
            UserSession session = loginTask.getValue();
            // Admins skip the maintenance query and reach the console even when maintenance mode
            // is on.
            if (!session.isAdmin() && isMaintenanceModeOn()) {
                showMaintenancePage();
            } else {
                navigateToDashboard(session);
            }
        });
        
        loginTask.setOnFailed(e -> {
            loginButton.setDisable(false);
            Throwable ex = loginTask.getException();
            // Messages thrown in call, such as "Account Expired", are shown as is, with a generic
            // fallback when the message is null.
            showToast(ex.getMessage() != null ? ex.getMessage() : "Login failed.", Toast.ToastType.ERROR);
            ex.printStackTrace();
        });

        new Thread(loginTask).start();
    }

    /**
     * Reads the configuration row with id 1. A missing row or any database error counts as
     * maintenance off.
     */
    private boolean isMaintenanceModeOn() {
        try (Connection connection = DBConnection.connect()) {
            try (Statement stmt = connection.createStatement()) {
                ResultSet rs = stmt.executeQuery("SELECT maintenance_mode FROM configuration WHERE id = 1");
                if (rs.next()) {
                    return rs.getBoolean("maintenance_mode");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the screen in code and replaces the login scene in the same window. The login button
     * stays disabled.
     */
    private void showMaintenancePage() {
        VBox root = new VBox(20);
        root.setAlignment(Pos.CENTER);
        root.getStyleClass().addAll("content-pane", "dashboard-root");
        root.setStyle("-fx-padding: 50;");

        Label title = new Label("System Maintenance");
        title.getStyleClass().add("page-title");

        Label message = new Label("The application is currently being maintained. Standard services will resume shortly.");
        message.getStyleClass().add("page-subtitle");

        root.getChildren().addAll(title, message);

        Scene scene = new Scene(root, 700, 500);
        scene.getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());

        Stage stage = (Stage) emailField.getScene().getWindow();
        stage.setTitle("PNBCSP CLUB - System Maintenance");
        stage.setScene(scene);
        stage.show();
    }

    @FXML
    public void navigateToRegister(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/dormeza/registration.fxml"));
            Parent root = loader.load();
            Stage stage = (Stage) emailField.getScene().getWindow();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
            stage.setTitle("PNBCSP CLUB - Registration");
            stage.setScene(scene);
            stage.show();
        } catch (Exception ex) {
            showToast("Error loading registration page.", Toast.ToastType.ERROR);
            ex.printStackTrace();
        }
    }

    private void navigateToDashboard(UserSession session) {
        try {
            // The admin flag picks both the layout and the controller type cast below, so each
            // FXML must declare the matching controller.
            String fxmlPath = session.isAdmin() ? "/com/dormeza/admin_panel.fxml" : "/com/dormeza/dashboard.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            Parent root = loader.load();

            if (session.isAdmin()) {
                AdminPanelController controller = loader.getController();
                controller.initializeAdmin(session);
            } else {
                DashboardController controller = loader.getController();
                controller.initializeDashboard(session, "Welcome back, " + session.getDisplayName());
            }
            
            Stage stage = (Stage) emailField.getScene().getWindow();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
            stage.setTitle(session.isAdmin() ? "PNBCSP CLUB - Admin Console" : "PNBCSP CLUB - Dashboard");
            stage.setScene(scene);
            stage.setMaximized(true);
            stage.show();
        } catch (Exception ex) {
            // The login scene stays in place on error, so re-enabling the button allows a retry.
            loginButton.setDisable(false);
            showToast("Error loading portal: " + ex.getMessage(), Toast.ToastType.ERROR);
            ex.printStackTrace();
        }
    }

    private void showToast(String message, Toast.ToastType type) {
        Stage stage = (Stage) emailField.getScene().getWindow();
        Toast.show(stage, message, type);
    }
}
