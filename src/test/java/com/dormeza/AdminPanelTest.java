/*
 * Tests the admin console end to end. Before each test the seeded administrator logs in. Each test
 * seeds any rows it needs through SQL, drives the console through its buttons and dialogs, and
 * checks both the UI and the database. Helpers find form controls by their place in a grid, read
 * metric cards and table emails, and set the search text directly on the FX thread.
 */
package com.dormeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdminPanelTest extends AppTest {

    @BeforeEach
    void logInAdmin() throws Exception {
        // The administrator's password is read from the ADMIN_PASSWORD environment variable, so
        // the suite needs it set.
        logIn("admin@gmail.com", System.getenv("ADMIN_PASSWORD"));
        // The content area belongs to the console, so waiting for it confirms the login reached
        // the admin view.
        waitUntil(() -> showing("#contentArea"));
    }

    /** The n-th node of the open form: the dialog's grid, else the settings grid. */
    private Node field(int index) {
        // An open dialog's content wins; with none, the first child of the settings card is used.
        // The index is a position among all the grid's children, so it shifts if the form adds or
        // reorders nodes.
        Node grid = lookup(".dialog-pane").tryQueryAs(DialogPane.class).map(DialogPane::getContent)
                .orElseGet(() -> lookup("#contentArea .surface-card").queryAs(Parent.class).getChildrenUnmodifiable().get(0));
        return ((GridPane) grid).getChildren().get(index);
    }

    private String metric(String title) {
        // The title label is found by its text, and the value is the second child of its parent
        // card, so this depends on title-then-value order.
        List<Node> card = ((Parent) lookup(title).query().getParent()).getChildrenUnmodifiable();
        return ((Label) card.get(1)).getText();
    }

    @SuppressWarnings("unchecked")
    private List<String> listedEmails() {
        TableView<Object> table = lookup(".table-view").queryTableView();
        // Values come from the second column's cell data per item, not from rendered cells, so
        // rows outside the visible area still count.
        return table.getItems().stream().map(item -> (String) table.getColumns().get(1).getCellData(item)).collect(Collectors.toList());
    }

    private void search(String text) {
        // Replaces the whole text on the FX thread, so earlier searches never combine with the new
        // one.
        interact(() -> lookup(".search-field").queryTextInputControl().setText(text));
    }

    @Test
    void overviewCountsMatchTheRows() throws Exception {
        // Worked counts: three accounts (the administrator plus two), one unapproved, one expired
        // three days ago, and of two reports only the one without a Resolved status counts as
        // open.
        int pending = addUser("pend@example.com", "pw", false, LocalDate.now().plusDays(9));
        addUser("old@example.com", "pw", true, LocalDate.now().minusDays(3));
        sql("INSERT INTO complaints (user_id, title) VALUES (?, 'Open')", pending);
        sql("INSERT INTO complaints (user_id, title, status) VALUES (?, 'Done', 'Resolved')", pending);
        clickOn("#btnDashboard");
        assertEquals(List.of("3", "1", "1", "1"), List.of(metric("TOTAL ACCOUNTS"), metric("PENDING ACCESS"),
                metric("EXPIRED SERVICES"), metric("OPEN REPORTS")));
    }

    @Test
    void directorySearchesAndFiltersByExpiry() throws Exception {
        addUser("amit@example.com", "pw", true, LocalDate.now().minusDays(1));
        addUser("bina@example.com", "pw", true, LocalDate.now().plusDays(10));
        addUser("chen@example.com", "pw", true, LocalDate.now().plusDays(100));
        clickOn("#btnUsers");
        // Four rows: the seeded administrator and the three added.
        assertEquals(4, listedEmails().size());
        // Upper-case input still matches the lower-case email, so the search ignores case.
        search("BIN");
        assertEquals(List.of("bina@example.com"), listedEmails());
        // The search is cleared so that only the expiry filter narrows the rows below.
        search("");

        ComboBox<String> filter = lookup(".combo-box").queryComboBox();
        // One day past counts as expired and ten days ahead as expiring within 30. Active takes
        // every unexpired account, the ten-day one included. Rows are sorted before comparing
        // because table order is not asserted.
        String[][] cases = {
            {"Expired", "amit@example.com"},
            {"Expiring Soon (30 days)", "bina@example.com"},
            {"Active", "admin@gmail.com,bina@example.com,chen@example.com"},
        };
        for (String[] c : cases) {
            interact(() -> filter.setValue(c[0]));
            assertEquals(List.of(c[1].split(",")), listedEmails().stream().sorted().collect(Collectors.toList()));
        }
    }

    @Test
    void formUserNeedsPasswordKeepsItOnEditAndLogsIn() throws Exception {
        clickOn("#btnUsers");
        clickOn("New User");
        clickOn(field(1)).write("Dev");
        clickOn(field(3)).write("dev@example.com");
        clickOn("OK");
        // A new user without a password is refused, and the count below shows no row was written.
        waitForToast("Enter a password for the new user");
        assertEquals("0", query("SELECT COUNT(*) FROM users WHERE email = 'dev@example.com'"));

        clickOn("New User");
        clickOn(field(1)).write("Dev");
        clickOn(field(3)).write("dev@example.com");
        clickOn(field(9)).write("start123");
        clickOn(field(12));
        clickOn("OK");
        waitForToast("User profile updated successfully");

        search("dev@");
        clickOn("Edit");
        // Editing leaves the password field untouched; the login at the end proves the first
        // password survived the save.
        interact(() -> ((TextField) field(1)).setText("Devi"));
        clickOn("OK");
        assertEquals("Devi", query("SELECT name FROM users WHERE email = 'dev@example.com'"));

        clickOn("Logout");
        logIn("dev@example.com", "start123");
        waitUntil(() -> showing("#toolsContainer"));
    }

    @Test
    void deletesUserOnlyAfterYes() throws Exception {
        addUser("gone@example.com", "pw", true, LocalDate.now().plusDays(9));
        clickOn("#btnUsers");
        search("gone@");
        clickOn("Delete");
        // No must leave the row in place; only Yes removes it from both the table and the view.
        clickOn("No");
        assertEquals("1", query("SELECT COUNT(*) FROM users WHERE email = 'gone@example.com'"));
        clickOn("Delete");
        clickOn("Yes");
        assertEquals("0", query("SELECT COUNT(*) FROM users WHERE email = 'gone@example.com'"));
        assertFalse(listedEmails().contains("gone@example.com"));
    }

    @Test
    void viewsAndResolvesReports() throws Exception {
        int id = addUser("rep@example.com", "pw", true, LocalDate.now().plusDays(9));
        sql("INSERT INTO complaints (user_id, name, email, title, description) VALUES (?, 'rep', 'rep@example.com', 'Crash', 'Driver crashes on start')", id);
        clickOn("#btnComplaints");
        clickOn("View");
        assertEquals("Driver crashes on start", lookup(".dialog-pane .text-area").queryAs(TextArea.class).getText());
        clickOn("Close");
        clickOn("Resolve");
        waitForToast("Complaint marked as resolved");
        assertEquals("Resolved", query("SELECT status FROM complaints WHERE user_id = ?", id));
        // After resolving, the row shows RESOLVED and its Resolve button is disabled, so a report
        // cannot be resolved twice.
        assertTrue(showing("RESOLVED"));
        assertTrue(lookup("Resolve").queryAs(Button.class).isDisabled());
    }

    @Test
    void savesSettingsAndMaintenanceStopsOnlyUsers() throws Exception {
        addUser("user@example.com", "pw", true, LocalDate.now().plusDays(9));
        clickOn("#btnSettings");
        interact(() -> ((TextField) field(1)).setText("Field Tools"));
        // The second status option is the one stored as Maintenance, as the query below confirms.
        interact(() -> ((ComboBox<?>) field(5)).getSelectionModel().select(1));
        clickOn("Enable Global Maintenance Mode");
        clickOn("Apply System Changes");
        waitForToast("System configuration updated");
        // All three settings land in the single configuration row, with the mode flag stored as 1.
        assertEquals("Field Tools|Maintenance|1", query("SELECT CONCAT(software_name, '|', server_status, '|', maintenance_mode) FROM configuration"));
        assertEquals("FIELD TOOLS", lookup("#adminSoftwareTitleLabel").queryAs(Label.class).getText());
        assertEquals("MAINTENANCE", lookup("#adminHeaderStatusLabel").queryAs(Label.class).getText());

        clickOn("Logout");
        // With maintenance on, the administrator still reaches the console, while the regular user
        // below gets the maintenance screen instead of the dashboard.
        logIn("admin@gmail.com", System.getenv("ADMIN_PASSWORD"));
        waitUntil(() -> showing("#contentArea"));
        clickOn("Logout");
        logIn("user@example.com", "pw");
        waitUntil(() -> showing("System Maintenance"));
    }
}
