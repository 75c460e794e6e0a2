/*
 * Tests the login window: its stylesheet, registration of a new pending account, each refusal
 * message for a bad login, and the one-time upgrade of a plain-text stored password to a BCrypt
 * hash.
 */
package com.dormeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

class LoginTest extends AppTest {

    @Test
    void opensLoginWindowWithStylesheet() {
        assertTrue(showing("#emailField"));
        // The first stylesheet of the first window's scene must be the application's sheet.
        assertTrue(Window.getWindows().get(0).getScene().getStylesheets().get(0).endsWith("/com/dormeza/app.css"));
    }

    private void fillRegistration(String name) {
        clickOn("#nameField").write(name);
        clickOn("#emailField").write("asha@example.com");
        clickOn("#phoneField").write("98765");
        clickOn("#kocodeField").write("KO77");
        clickOn("#passwordField").write("secret1");
        clickOn("#registerButton");
    }

    @Test
    void registersPendingAccountAndReturnsToLogin() throws Exception {
        clickOn("No account? Register");
        // The kocode field exists only on the registration form, so its presence shows the scene
        // has switched.
        waitUntil(() -> showing("#kocodeField"));
        clickOn("#registerButton");
        // Submitting an empty form is refused before any database write.
        waitForToast("All fields are required.");

        fillRegistration("Asha");
        waitUntil(() -> showing("#loginButton"));
        // The toast outlives the switch to the login scene
        waitForToast("Registration successful! Please wait for admin approval.");

        // A new account starts unapproved, expires 30 days from today, and stores a BCrypt hash
        // rather than the typed password.
        assertEquals("0", query("SELECT approved FROM users WHERE email = ?", "asha@example.com"));
        assertEquals(LocalDate.now().plusDays(30).toString(), query("SELECT expiry_date FROM users WHERE email = ?", "asha@example.com"));
        assertTrue(BCrypt.checkpw("secret1", query("SELECT password FROM users WHERE email = ?", "asha@example.com")));

        clickOn("No account? Register");
        fillRegistration("Other");
        // Registering the same email again is refused, so no duplicate row is created.
        waitForToast("Email already registered.");

        clickOn("Back to login");
        waitUntil(() -> showing("#loginButton"));
    }

    @Test
    void refusesEachBadLogin() throws Exception {
        addUser("pending@example.com", "pw", false, LocalDate.now().plusDays(5));
        addUser("expired@example.com", "pw", true, LocalDate.now().minusDays(2));

        clickOn("#loginButton");
        waitForToast("Please enter both email and password.");
        // Credentials that do not match the stored hash get the generic message, and the window
        // stays on login.
        logIn("admin@gmail.com", "admin123");
        waitForToast("Invalid email or password.");
        assertTrue(showing("#loginButton"));

        // Pending and expired accounts with the right password are still refused, each with its
        // own message.
        String[][] cases = {{"pending@example.com", "Account pending approval."}, {"expired@example.com", "Account Expired"}};
        for (String[] c : cases) {
            interact(() -> {
                // Both fields are cleared because logIn only appends text.
                lookup("#emailField").queryTextInputControl().clear();
                lookup("#passwordField").queryTextInputControl().clear();
            });
            logIn(c[0], "pw");
            waitForToast(c[1]);
        }
    }

    @Test
    void acceptsPlainTextPasswordOnceAndRehashesIt() throws Exception {
        int id = addUser("plain@example.com", "x", true, LocalDate.now().plusDays(10));
        // Replaces the hash with plain text, as an old row might hold.
        sql("UPDATE users SET password = 'legacy1' WHERE id = ?", id);

        logIn("plain@example.com", "legacy1");
        waitUntil(() -> showing("#toolsContainer"));
        String stored = query("SELECT password FROM users WHERE id = ?", id);
        // The $2 prefix marks a BCrypt hash, so the login replaced the plain text, and the new
        // hash still matches the old password.
        assertTrue(stored.startsWith("$2") && BCrypt.checkpw("legacy1", stored));
    }
}
