/*
 * Handles sign-up. register checks that every field is filled, then inserts an unapproved user in
 * a background Task, with a BCrypt-hashed password and an expiry 30 days out. On success the same
 * window returns to the login scene. On failure the button is re-enabled and a toast is shown,
 * with a duplicate-entry error reworded.
 */
package com.dormeza.controller;

import com.dormeza.App;
import com.dormeza.util.DBConnection;
import com.dormeza.util.Toast;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.mindrot.jbcrypt.BCrypt;

public class RegistrationController {

    @FXML private TextField nameField;
    @FXML private TextField emailField;
    @FXML private TextField phoneField;
    @FXML private TextField kocodeField;
    @FXML private PasswordField passwordField;
    @FXML private Button registerButton;

    @FXML
    public void register(ActionEvent event) {
        String name = nameField.getText().trim();
        String email = emailField.getText().trim();
        String phone = phoneField.getText().trim();
        String kocode = kocodeField.getText().trim();
        String password = passwordField.getText();

        // Only emptiness is checked here, and the password is taken untrimmed.
        if (name.isEmpty() || email.isEmpty() || phone.isEmpty() || kocode.isEmpty() || password.isEmpty()) {
            showToast("All fields are required.", Toast.ToastType.ERROR);
            return;
        }

        registerButton.setDisable(true);

        Task<Void> registerTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try (Connection connection = DBConnection.connect()) {
                    if (connection == null) throw new SQLException("Could not connect to database.");

                    // Hashing runs inside the task, off the FX thread, because BCrypt is slow by
                    // design.
                    String hashedPassword = BCrypt.hashpw(password, BCrypt.gensalt());
                    // Uses the system default zone, while login compares against today at
                    // UTC+05:30. Login passes through the expiry day itself, so a user registering
                    // today can sign in on day 30.
                    LocalDate expiryDate = LocalDate.now().plusDays(30);

                    String sql = "INSERT INTO users (name, email, password, phone, kocode, approved, expiry_date) VALUES (?, ?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement statement = connection.prepareStatement(sql)) {
                        statement.setString(1, name);
                        statement.setString(2, email);
                        statement.setString(3, hashedPassword);
                        statement.setString(4, phone);
                        statement.setString(5, kocode);
                        // New accounts start unapproved, and login rejects them with "Account
                        // pending approval." until the flag becomes true.
                        statement.setBoolean(6, false);
                        statement.setDate(7, Date.valueOf(expiryDate));
                        statement.executeUpdate();
                    }
                }
                return null;
            }
        };

        // The toast is shown on the stage before the scene is swapped. navigateToLogin ignores its
        // event, so null is passed.
        registerTask.setOnSucceeded(e -> {
            showToast("Registration successful! Please wait for admin approval.", Toast.ToastType.SUCCESS);
            navigateToLogin(null);
        });
        
        registerTask.setOnFailed(e -> {
            registerButton.setDisable(false);
            Throwable ex = registerTask.getException();
            String msg = ex.getMessage();
            // Error text containing "Duplicate entry" is reported as an already-registered email,
            // and other messages pass through unchanged.
            if (msg != null && msg.contains("Duplicate entry")) {
                msg = "Email already registered.";
            }
            showToast(msg != null ? msg : "Registration failed.", Toast.ToastType.ERROR);
            ex.printStackTrace();
        });

        new Thread(registerTask).start();
    }

    @FXML
    public void navigateToLogin(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/dormeza/login.fxml"));
            Parent root = loader.load();
            // The window is reached through nameField, so this works only while the registration
            // scene is on a stage.
            Stage stage = (Stage) nameField.getScene().getWindow();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
            stage.setTitle("PNBCSP CLUB - Secure Login");
            stage.setScene(scene);
            stage.show();
        } catch (Exception ex) {
            showToast("Error loading login page.", Toast.ToastType.ERROR);
            ex.printStackTrace();
        }
    }

    private void showToast(String message, Toast.ToastType type) {
        Stage stage = (Stage) nameField.getScene().getWindow();
        Toast.show(stage, message, type);
    }
}
