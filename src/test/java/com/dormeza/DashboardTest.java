/*
 * Tests the regular user's dashboard. Before each test an approved user with a fixed expiry is
 * added, and most tests then log in through the window. They check header labels, tool cards, the
 * report dialog, the complaint list, the profile and logout. One test instead loads the dashboard
 * view by hand with an administrator session to reach the approval dialog.
 */
package com.dormeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormeza.controller.DashboardController;
import com.dormeza.model.UserSession;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.TilePane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DashboardTest extends AppTest {

    /**
     * Twenty days ahead keeps the account active, and a fixed value lets the meta label and the
     * profile text be predicted.
     */
    private static final LocalDate EXPIRY = LocalDate.now().plusDays(20);
    private int userId;

    @BeforeEach
    void logInUser() throws Exception {
        // Only the row is added here; each test logs in itself, so rows it seeds first exist when
        // the dashboard loads.
        userId = addUser("ravi@example.com", "pw", true, EXPIRY);
    }

    private void openFromMenu(String item) {
        clickOn("#userMenuButton");
        clickOn(item);
    }

    private String text(String query) {
        return lookup(query).queryAs(Label.class).getText();
    }

    @Test
    void showsConfigurationUserAndCards() throws Exception {
        logIn("ravi@example.com", "pw");
        waitUntil(() -> showing("#toolsContainer"));
        waitForToast("Welcome back, ravi");
        // Title, version and status come from the configuration row seeded again after resetState
        // empties the table.
        assertEquals("CSP SUPPORT TOOLS", text("#softwareTitleLabel"));
        assertEquals("Welcome to CSP SUPPORT TOOLS V0.0.1-bugfix", text("#welcomeLabel"));
        assertEquals("RUNNING", text("#headerStatusLabel"));
        assertTrue(lookup("#headerStatusLabel").query().getStyle().contains("#91f0c3"));
        // The meta label formats expiry as day, short month and year, whereas the profile prints
        // it in ISO form.
        assertEquals("ravi@example.com   |   Subscription Expiry: " + EXPIRY.format(DateTimeFormatter.ofPattern("dd MMM uuuu")),
                text("#dashboardMetaLabel"));
        // Four tool cards, the last being the secure browser card.
        assertEquals(4, lookup("#toolsContainer").queryAs(TilePane.class).getChildren().size());
        assertTrue(showing("SECURE BROWSER") && showing("MANTRA"));
    }

    @Test
    void submitsReportUnderSessionUser() throws Exception {
        logIn("ravi@example.com", "pw");
        waitUntil(() -> showing("#toolsContainer"));
        clickOn("Report a Problem");
        // A title of spaces counts as empty, so the report is refused and nothing is stored.
        clickOn(".dialog-pane .text-field").write("   ");
        clickOn(".dialog-pane .text-area").write("Scanner not found");
        clickOn("Submit");
        waitForToast("Please fill all fields.");
        assertEquals("0", query("SELECT COUNT(*) FROM complaints"));

        clickOn("Report a Problem");
        clickOn(".dialog-pane .text-field").write(" Scanner ");
        clickOn(".dialog-pane .text-area").write("Not detected");
        clickOn("Submit");
        waitForToast("Report submitted.");
        // The stored title is trimmed, and the report carries the session user's email.
        assertEquals("Scanner|Not detected|ravi@example.com",
                query("SELECT CONCAT(title, '|', description, '|', email) FROM complaints WHERE user_id = ?", userId));
    }

    @Test
    void listsOwnComplaintsNewestFirst() throws Exception {
        int other = addUser("other@example.com", "pw", true, EXPIRY);
        sql("INSERT INTO complaints (user_id, title, status, created_at) VALUES (?, 'Old', 'Resolved', '2026-01-01 10:00:00')", userId);
        sql("INSERT INTO complaints (user_id, title, created_at) VALUES (?, 'New', '2026-02-01 10:00:00')", userId);
        // A report of another user, which must not show in this user's list.
        sql("INSERT INTO complaints (user_id, title) VALUES (?, 'Foreign')", other);
        logIn("ravi@example.com", "pw");
        waitUntil(() -> showing("#toolsContainer"));
        openFromMenu("My Complaints");
        List<?> items = lookup(".dialog-pane .list-view").queryAs(ListView.class).getItems();
        // Newest first, each line as status, title and timestamp. The row inserted without a
        // status shows Pending, and the timestamp keeps its .0 fraction.
        assertEquals(List.of("[Pending] New (2026-02-01 10:00:00.0)", "[Resolved] Old (2026-01-01 10:00:00.0)"), items);
    }

    @Test
    void showsProfile() throws Exception {
        logIn("ravi@example.com", "pw");
        waitUntil(() -> showing("#toolsContainer"));
        clickOn("#userMenuButton");
        // Approve Users is absent from a regular user's menu.
        assertFalse(showing("Approve Users"));
        clickOn("Profile");
        // A non-admin session shows Standard User as its role.
        assertEquals("Email: ravi@example.com\nExpiry: " + EXPIRY + "\nRole: Standard User",
                lookup(".dialog-pane").queryAs(DialogPane.class).getContentText());
    }

    @Test
    void adminSessionApprovesPendingUsers() throws Exception {
        addUser("pend@example.com", "pw", false, EXPIRY);
        int adminId = Integer.parseInt(query("SELECT id FROM users WHERE email = 'admin@gmail.com'"));
        // The dashboard joined to an admin session, as LoginController joins view and controller
        interact(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(App.class.getResource("/com/dormeza/dashboard.fxml"));
                Parent root = loader.load();
                // A session with the admin flag set is what brings Approve Users into the menu;
                // the second argument is passed as null here.
                loader.<DashboardController>getController().initializeDashboard(
                        new UserSession(adminId, "admin@gmail.com", "Administrator", LocalDate.of(2030, 12, 31), true), null);
                ((Stage) Window.getWindows().get(0)).setScene(new Scene(root));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        openFromMenu("Approve Users");
        ListView<?> list = lookup(".dialog-pane .list-view").queryAs(ListView.class);
        assertEquals(1, list.getItems().size());
        // Pending users are listed as name followed by email in parentheses.
        clickOn("pend (pend@example.com)");
        clickOn("Approve Selected");
        // The list reloads after approval, so waiting for it to empty confirms the user left the
        // pending set.
        waitUntil(() -> list.getItems().isEmpty());
        assertEquals("1", query("SELECT approved FROM users WHERE email = 'pend@example.com'"));
    }

    @Test
    void logsOutToLogin() throws Exception {
        logIn("ravi@example.com", "pw");
        waitUntil(() -> showing("#toolsContainer"));
        openFromMenu("Logout");
        // Logout swaps back to the login scene, where the login button appears again.
        waitUntil(() -> showing("#loginButton"));
    }
}
