/*
 * Runs the administrator window, where a sidebar switches one content area between four views: a
 * dashboard of account and report counts, a filterable user directory with add, edit and delete, a
 * list of support reports that can be viewed and resolved, and a form for the single configuration
 * row. Each show method builds its view from new nodes, queries the database through its own
 * DBConnection.connect connection, and hands the result to setView, which also moves the sidebar
 * highlight. The write methods report through toasts. For users and reports, the view is then
 * rebuilt so the table shows fresh rows. initializeAdmin is the entry point and needs the FXML
 * fields already injected.
 */
package com.dormeza.controller;

import com.dormeza.App;
import com.dormeza.model.UserSession;
import com.dormeza.util.DBConnection;
import com.dormeza.util.Toast;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Only the header and sidebar nodes are injected; tables, forms and filters are created fresh for
 * each view, so no view state survives a switch to another view.
 */
public class AdminPanelController {

    /**
     * Every view is put here with setAll, so only one view is ever attached and the previous one
     * is dropped; showToast also finds the window through this node's scene.
     */
    @FXML
    private StackPane contentArea;
    
    /**
     * Receives either the scaled logo image or a text fallback during setupBranding.
     */
    @FXML
    private StackPane logoContainer;
    
    /**
     * Filled from the configuration row at start and again after each successful settings save.
     */
    @FXML
    private Label adminSoftwareTitleLabel;
    
    /**
     * Shows the server status text, colored by resolveStatusStyle both at start and after a
     * settings save.
     */
    @FXML
    private Label adminHeaderStatusLabel;

    /**
     * setView touches all four buttons, so each must be injected or switching views fails.
     */
    @FXML
    private Button btnDashboard, btnUsers, btnComplaints, btnSettings;

    /**
     * Stored by initializeAdmin and kept for the controller's lifetime.
     */
    private UserSession adminSession;

    /**
     * Must run after the FXML loader has injected the fields, because it fills the header and
     * draws the dashboard straight away.
     */
    public void initializeAdmin(UserSession session) {
        this.adminSession = session;
        setupBranding();
        showDashboardView();
    }

    /**
     * Logo loading and the configuration read are guarded separately, so a missing image never
     * stops the header text from loading, and a database failure never removes the logo.
     */
    private void setupBranding() {
        try {
            // If the image cannot be read and an exception is thrown, the catch below puts a
            // one-letter text label in the logo's place instead.
            Image logo = new Image(getClass().getResourceAsStream("/img/logo.png"));
            ImageView logoView = new ImageView(logo);
            // A fixed 24-pixel height with the ratio preserved keeps the header row the same
            // height whatever the logo's size.
            logoView.setFitHeight(24);
            logoView.setPreserveRatio(true);
            logoContainer.getChildren().setAll(logoView);
        } catch (Exception e) {
            Label fallback = new Label("P");
            fallback.getStyleClass().add("brand-text");
            logoContainer.getChildren().setAll(fallback);
        }

        // Only the row with id 1 is read; if it is absent, the labels keep the text they had from
        // the FXML.
        try (Connection conn = DBConnection.connect();
             Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT software_name, server_status FROM configuration WHERE id = 1");
            if (rs.next()) {
                // The name is upper-cased for display only; the stored value keeps its case.
                adminSoftwareTitleLabel.setText(rs.getString("software_name").toUpperCase());
                String status = rs.getString("server_status");
                adminHeaderStatusLabel.setText(status.toUpperCase());
                // The raw status is passed on rather than the upper-cased text; resolveStatusStyle
                // ignores case either way.
                adminHeaderStatusLabel.setStyle(resolveStatusStyle(status));
            }
        } catch (Exception e) {
            // A database failure only logs the trace and leaves the header labels as they were.
            e.printStackTrace();
        }
    }

    /**
     * The central switch for all four views, which replaces the content and moves the highlight in
     * one step.
     */
    private void setView(Node node, Button activeBtn) {
        contentArea.getChildren().setAll(node);
        
        // Removing the class from all four buttons before adding it to one leaves exactly one
        // highlighted button, or none when activeBtn is null. It also stops the class from piling
        // up when the same button is clicked twice.
        btnDashboard.getStyleClass().remove("sidebar-btn-active");
        btnUsers.getStyleClass().remove("sidebar-btn-active");
        btnComplaints.getStyleClass().remove("sidebar-btn-active");
        btnSettings.getStyleClass().remove("sidebar-btn-active");
        
        if (activeBtn != null) activeBtn.getStyleClass().add("sidebar-btn-active");
    }

    /**
     * Runs four COUNT queries on one statement; each later executeQuery replaces the previous
     * result set, which is why each count is read before the next query.
     */
    @FXML
    public void showDashboardView() {
        VBox root = new VBox(30);
        root.setPadding(new Insets(30));
        root.getStyleClass().add("content-pane");

        Label title = new Label("System Overview");
        title.getStyleClass().add("page-title");

        TilePane statsPane = new TilePane();
        statsPane.setHgap(25);
        statsPane.setVgap(25);
        statsPane.setPrefColumns(4);
        statsPane.setTileAlignment(Pos.TOP_LEFT);

        // The counts start at zero, so a failed query still shows a card with 0. A failure partway
        // leaves the earlier counts filled and the later ones at zero.
        int totalUsers = 0, pendingUsers = 0, expiredUsers = 0, activeComplaints = 0;
        try (Connection conn = DBConnection.connect(); Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM users");
            if (rs.next()) totalUsers = rs.getInt(1);
            rs = stmt.executeQuery("SELECT COUNT(*) FROM users WHERE approved = FALSE");
            if (rs.next()) pendingUsers = rs.getInt(1);
            // CURRENT_DATE is evaluated by the database, so this count follows the server's date,
            // while the directory's Expired filter uses the local LocalDate.now().
            rs = stmt.executeQuery("SELECT COUNT(*) FROM users WHERE expiry_date < CURRENT_DATE");
            if (rs.next()) expiredUsers = rs.getInt(1);
            // Only rows whose status is exactly 'Pending' are counted as open reports.
            rs = stmt.executeQuery("SELECT COUNT(*) FROM complaints WHERE status = 'Pending'");
            if (rs.next()) activeComplaints = rs.getInt(1);
        } catch (Exception e) { e.printStackTrace(); }

        // Each card receives one color string, which createStatCard uses for both the border and
        // the number, so a card and its figure always match.
        statsPane.getChildren().addAll(
            createStatCard("Total Accounts", String.valueOf(totalUsers), "#6ea8ff", "All registered users"),
            createStatCard("Pending Access", String.valueOf(pendingUsers), "#ffd18b", "Awaiting approval"),
            createStatCard("Expired Services", String.valueOf(expiredUsers), "#ffc1ca", "Need renewal"),
            createStatCard("Open Reports", String.valueOf(activeComplaints), "#91f0c3", "Active support queue")
        );
        
        root.getChildren().addAll(title, statsPane);
        setView(root, btnDashboard);
    }

    /**
     * Builds a title, value and note stack; the border widths 1 1 1 6 follow the CSS order of top,
     * right, bottom and left, so only the left edge is thick.
     */
    private VBox createStatCard(String title, String value, String color, String note) {
        VBox card = new VBox(10);
        card.getStyleClass().addAll("dash-card", "metric-card");
        card.setStyle("-fx-border-color: " + color + "; -fx-border-width: 1 1 1 6;");
        Label lblTitle = new Label(title.toUpperCase());
        lblTitle.getStyleClass().add("metric-title");
        Label lblValue = new Label(value);
        lblValue.getStyleClass().add("metric-value");
        lblValue.setStyle("-fx-text-fill: " + color + ";");
        Label lblNote = new Label(note);
        lblNote.getStyleClass().add("metric-note");
        card.getChildren().addAll(lblTitle, lblValue, lblNote);
        return card;
    }

    /**
     * Loads every user once, then lets the search field and the expiry box narrow that in-memory
     * list. Add and edit go through showUserForm; delete goes through deleteUser. Both rebuild
     * this view, which also clears the search text.
     */
    @FXML
    public void showUsersView() {
        VBox root = new VBox(25);
        root.setPadding(new Insets(30));
        root.getStyleClass().add("content-pane");

        HBox header = new HBox(20);
        header.setAlignment(Pos.CENTER_LEFT);
        Label title = new Label("User Directory");
        title.getStyleClass().add("page-title");
        
        TextField searchField = new TextField();
        searchField.setPromptText("Filter users by name or email...");
        searchField.getStyleClass().add("search-field");
        
        // These item strings are matched literally in updateFilter. A label changed here but not
        // there would fall through to the all-users case.
        ComboBox<String> expiryFilter = new ComboBox<>(FXCollections.observableArrayList("All Users", "Expired", "Expiring Soon (30 days)", "Active"));
        expiryFilter.setValue("All Users");
        expiryFilter.setPrefWidth(220);

        Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
        Button btnAdd = new Button("New User"); btnAdd.getStyleClass().add("btn-primary");
        // Passing null puts showUserForm in create mode.
        btnAdd.setOnAction(e -> showUserForm(null));
        header.getChildren().addAll(title, searchField, expiryFilter, spacer, btnAdd);

        TableView<UserRecord> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(table, Priority.ALWAYS);

        TableColumn<UserRecord, String> nameCol = new TableColumn<>("Full Name");
        // Each cell value is wrapped in a new property, so the table does not observe later
        // changes to a record; edits appear only because the whole view is rebuilt.
        nameCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().name));
        TableColumn<UserRecord, String> emailCol = new TableColumn<>("Email Address");
        emailCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().email));
        TableColumn<UserRecord, String> koCol = new TableColumn<>("KO Code");
        koCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().kocode));
        TableColumn<UserRecord, String> expiryCol = new TableColumn<>("Expiry Date");
        // fetchUsers converts expiry_date with toLocalDate while reading, so records that reach
        // the table hold a date here.
        expiryCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().expiryDate.toString()));
        TableColumn<UserRecord, String> statusCol = new TableColumn<>("Status");
        // No cell value factory is set on this column, so the cell item stays null; the cell reads
        // the row's record itself to choose the label and its style.
        statusCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Reused cells can be empty or detached from a row, and clearing the graphic stops
                // a pill left from an earlier row from showing.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    UserRecord record = getTableRow().getItem();
                    Label label = new Label(record.approved ? "ACTIVE" : "PENDING");
                    label.getStyleClass().addAll("status-pill", record.approved ? "status-resolved" : "status-pending");
                    setGraphic(label);
                }
            }
        });

        TableColumn<UserRecord, Void> actionCol = new TableColumn<>("Actions");
        actionCol.setCellFactory(param -> new TableCell<>() {
            private final Button editBtn = new Button("Edit");
            private final Button deleteBtn = new Button("Delete");
            private final HBox pane = new HBox(8, editBtn, deleteBtn);
            {
                editBtn.getStyleClass().add("btn-secondary"); deleteBtn.getStyleClass().add("btn-danger");
                // getIndex is read at click time against the table's current, possibly filtered,
                // items, so a reused cell always acts on the record it now shows.
                editBtn.setOnAction(e -> showUserForm(getTableView().getItems().get(getIndex())));
                deleteBtn.setOnAction(e -> deleteUser(getTableView().getItems().get(getIndex())));
            }
            @Override protected void updateItem(Void item, boolean empty) {
                // Empty rows below the data get no buttons, so Edit and Delete are never clicked
                // without a record.
                super.updateItem(item, empty); setGraphic(empty ? null : pane);
            }
        });
        table.getColumns().addAll(nameCol, emailCol, koCol, expiryCol, statusCol, actionCol);

        // The filtered list wraps allUsers and starts with a predicate that accepts every row, so
        // the full directory shows until a filter changes.
        ObservableList<UserRecord> allUsers = fetchUsers();
        FilteredList<UserRecord> filteredData = new FilteredList<>(allUsers, p -> true);
        // Each listener passes its own new value and reads the other control's current value, so
        // the search and expiry filters always apply together.
        searchField.textProperty().addListener((obs, old, val) -> updateFilter(filteredData, val, expiryFilter.getValue()));
        expiryFilter.valueProperty().addListener((obs, old, val) -> updateFilter(filteredData, searchField.getText(), val));
        table.setItems(filteredData);
        root.getChildren().addAll(header, table);
        setView(root, btnUsers);
    }

    /**
     * Replaces the predicate with a new one on each change; the list re-filters at once, and no
     * query is made.
     */
    private void updateFilter(FilteredList<UserRecord> filteredData, String searchText, String expiryType) {
        filteredData.setPredicate(user -> {
            // Search is a case-insensitive substring match on name or email; null or empty text
            // matches every user.
            boolean matchesSearch = searchText == null || searchText.isEmpty() ||
                    user.name.toLowerCase().contains(searchText.toLowerCase()) ||
                    user.email.toLowerCase().contains(searchText.toLowerCase());
            // 'All Users' matches none of the branches below, so matchesExpiry stays true for
            // every user.
            boolean matchesExpiry = true;
            LocalDate today = LocalDate.now();
            // Because isBefore is strict, an expiry equal to today counts as Active and Expiring
            // Soon but not Expired. A date 29 days ahead is Expiring Soon; one 30 days ahead is
            // not, since it equals today.plusDays(30).
            if ("Expired".equals(expiryType)) matchesExpiry = user.expiryDate.isBefore(today);
            else if ("Expiring Soon (30 days)".equals(expiryType)) matchesExpiry = !user.expiryDate.isBefore(today) && user.expiryDate.isBefore(today.plusDays(30));
            else if ("Active".equals(expiryType)) matchesExpiry = !user.expiryDate.isBefore(today);
            return matchesSearch && matchesExpiry;
        });
    }

    /**
     * Reads every row, administrators included, and leaves the password column out of the records.
     * If any row makes the read throw, the rows already added are still returned and the rest are
     * skipped.
     */
    private ObservableList<UserRecord> fetchUsers() {
        ObservableList<UserRecord> users = FXCollections.observableArrayList();
        try (Connection conn = DBConnection.connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM users")) {
            while (rs.next()) {
                users.add(new UserRecord(rs.getInt("id"), rs.getString("name"), rs.getString("email"), rs.getString("phone"), rs.getString("kocode"), rs.getDate("expiry_date").toLocalDate(), rs.getBoolean("approved"), rs.getBoolean("is_admin")));
            }
        } catch (Exception e) { e.printStackTrace(); }
        return users;
    }

    /**
     * A null user means create; otherwise the fields start from the record. The default expiry for
     * a new user is one year from today.
     */
    private void showUserForm(UserRecord user) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(user == null ? "Register New User" : "Update User Profile");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        GridPane grid = new GridPane(); grid.setHgap(15); grid.setVgap(15); grid.setPadding(new Insets(25));
        TextField nameField = new TextField(user != null ? user.name : "");
        TextField emailField = new TextField(user != null ? user.email : "");
        TextField phoneField = new TextField(user != null ? user.phone : "");
        TextField koField = new TextField(user != null ? user.kocode : "");
        // Always starts empty, even when editing; leaving it empty on an edit keeps the stored
        // password, as saveUser shows.
        PasswordField passField = new PasswordField();
        DatePicker expiryPicker = new DatePicker(user != null ? user.expiryDate : LocalDate.now().plusYears(1));
        CheckBox approvedCheck = new CheckBox("Approved Account");
        CheckBox adminCheck = new CheckBox("Administrator Access");
        // Both boxes stay unticked for a new user, so a new account is unapproved and not an
        // administrator unless ticked.
        if (user != null) { approvedCheck.setSelected(user.approved); adminCheck.setSelected(user.isAdmin); }
        grid.add(new Label("Full Name:"), 0, 0); grid.add(nameField, 1, 0);
        grid.add(new Label("Email:"), 0, 1); grid.add(emailField, 1, 1);
        grid.add(new Label("Phone:"), 0, 2); grid.add(phoneField, 1, 2);
        grid.add(new Label("KO Code:"), 0, 3); grid.add(koField, 1, 3);
        grid.add(new Label("New Password:"), 0, 4); grid.add(passField, 1, 4);
        grid.add(new Label("Expiry Date:"), 0, 5); grid.add(expiryPicker, 1, 5);
        grid.add(approvedCheck, 1, 6); grid.add(adminCheck, 1, 7);
        dialog.getDialogPane().setContent(grid);
        dialog.showAndWait().ifPresent(res -> {
            // Only OK saves. The directory is then rebuilt whether or not the save worked, which
            // reloads the rows and resets the filters.
            if (res == ButtonType.OK) { saveUser(user, nameField.getText(), emailField.getText(), phoneField.getText(), koField.getText(), passField.getText(), expiryPicker.getValue(), approvedCheck.isSelected(), adminCheck.isSelected()); showUsersView(); }
        });
    }

    /**
     * Inserts when user is null and updates by user.id otherwise. Passwords are stored only as
     * BCrypt hashes, never as the typed text.
     */
    private void saveUser(UserRecord user, String name, String email, String phone, String kocode, String pass, LocalDate expiry, boolean approved, boolean isAdmin) {
        // A new user needs a password: an empty field saves nothing.
        if (user == null && pass.isEmpty()) { showToast("Enter a password for the new user", Toast.ToastType.ERROR); return; }
        try (Connection conn = DBConnection.connect()) {
            if (user == null) {
                String sql = "INSERT INTO users (name, email, phone, kocode, password, expiry_date, approved, is_admin) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    // Each hash gets a freshly generated salt, so the same password never stores
                    // the same value twice.
                    pstmt.setString(1, name); pstmt.setString(2, email); pstmt.setString(3, phone); pstmt.setString(4, kocode); pstmt.setString(5, BCrypt.hashpw(pass, BCrypt.gensalt()));
                    pstmt.setDate(6, Date.valueOf(expiry)); pstmt.setBoolean(7, approved); pstmt.setBoolean(8, isAdmin); pstmt.executeUpdate();
                }
            } else {
                // The password is only changed when a new one was entered
                String sql = "UPDATE users SET name=?, email=?, phone=?, kocode=?, expiry_date=?, approved=?, is_admin=?" + (pass.isEmpty() ? "" : ", password=?") + " WHERE id=?";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setString(1, name); pstmt.setString(2, email); pstmt.setString(3, phone); pstmt.setString(4, kocode); pstmt.setDate(5, Date.valueOf(expiry));
                    pstmt.setBoolean(6, approved); pstmt.setBoolean(7, isAdmin);
                    // The id placeholder moves with the SQL built above: it is the ninth parameter
                    // when the password is appended to the SET list, and the eighth otherwise.
                    if (!pass.isEmpty()) { pstmt.setString(8, BCrypt.hashpw(pass, BCrypt.gensalt())); pstmt.setInt(9, user.id); }
                    else { pstmt.setInt(8, user.id); }
                    pstmt.executeUpdate();
                }
            }
            // Insert and update both end with this same success message.
            showToast("User profile updated successfully", Toast.ToastType.SUCCESS);
        } catch (Exception e) { e.printStackTrace(); showToast("Failed to save user details", Toast.ToastType.ERROR); }
    }

    /**
     * Asks for confirmation with the user's email in the text; only YES runs the DELETE, and NO or
     * closing the alert does nothing.
     */
    private void deleteUser(UserRecord user) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Are you sure you want to delete " + user.email + "? This action cannot be undone.", ButtonType.YES, ButtonType.NO);
        alert.showAndWait().ifPresent(res -> {
            // The directory is rebuilt only after a successful delete, so a failure leaves the old
            // table on screen with an error toast.
            if (res == ButtonType.YES) { try (Connection conn = DBConnection.connect(); PreparedStatement pstmt = conn.prepareStatement("DELETE FROM users WHERE id = ?")) { pstmt.setInt(1, user.id); pstmt.executeUpdate(); showUsersView(); } catch (Exception e) { e.printStackTrace(); showToast("Failed to delete user", Toast.ToastType.ERROR); } }
        });
    }

    /**
     * Lists every report newest first. View opens a read-only dialog, and Resolve updates the
     * status and then rebuilds this view from the database.
     */
    @FXML
    public void showComplaintsView() {
        VBox root = new VBox(25); root.setPadding(new Insets(30)); root.getStyleClass().add("content-pane");
        Label title = new Label("Support Reports"); title.getStyleClass().add("page-title");
        TableView<ComplaintRecord> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY); VBox.setVgrow(table, Priority.ALWAYS);
        TableColumn<ComplaintRecord, String> userCol = new TableColumn<>("Reporting User");
        // Name and email are joined into one column, so a null email is shown as the text null.
        userCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().name + " (" + d.getValue().email + ")"));
        TableColumn<ComplaintRecord, String> titleCol = new TableColumn<>("Issue Title");
        titleCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().title));
        TableColumn<ComplaintRecord, String> statusCol = new TableColumn<>("Current Status");
        statusCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    ComplaintRecord record = getTableRow().getItem();
                    Label label = new Label(record.status.toUpperCase());
                    // Any status other than exactly 'Resolved' gets the pending style, whatever
                    // its text.
                    label.getStyleClass().addAll("status-pill", "Resolved".equals(record.status) ? "status-resolved" : "status-pending");
                    setGraphic(label);
                }
            }
        });

        TableColumn<ComplaintRecord, Void> actionCol = new TableColumn<>("Actions"); 
        actionCol.setCellFactory(p -> new TableCell<>() {
            private final Button viewBtn = new Button("View"), resolveBtn = new Button("Resolve"); 
            private final HBox pane = new HBox(8, viewBtn, resolveBtn); 
            { 
                viewBtn.getStyleClass().add("btn-secondary"); resolveBtn.getStyleClass().add("btn-primary"); 
                viewBtn.setOnAction(e -> showComplaintDetails(getTableView().getItems().get(getIndex()))); 
                // The view is rebuilt after resolveComplaint whatever its outcome, so the table
                // always reloads from the database.
                resolveBtn.setOnAction(e -> { resolveComplaint(getTableView().getItems().get(getIndex())); showComplaintsView(); }); 
            } 
            @Override 
            protected void updateItem(Void item, boolean empty) { 
                super.updateItem(item, empty); 
                if (empty) {
                    setGraphic(null);
                } else { 
                    // The record is looked up by index at render time to set the Resolve button;
                    // reports already marked Resolved cannot be resolved again from this row.
                    ComplaintRecord record = getTableView().getItems().get(getIndex()); 
                    resolveBtn.setDisable("Resolved".equals(record.status)); 
                    setGraphic(pane); 
                } 
            } 
        });
        table.getColumns().addAll(userCol, titleCol, statusCol, actionCol);
        ObservableList<ComplaintRecord> complaints = FXCollections.observableArrayList();
        // created_at is turned into text once here, and that same text appears as the submit date
        // in the details dialog.
        try (Connection conn = DBConnection.connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM complaints ORDER BY created_at DESC")) {
            while (rs.next()) { complaints.add(new ComplaintRecord(rs.getInt("id"), rs.getString("name"), rs.getString("email"), rs.getString("title"), rs.getString("description"), rs.getString("status"), rs.getTimestamp("created_at").toString())); }
        } catch (Exception e) { e.printStackTrace(); }
        table.setItems(complaints); root.getChildren().addAll(title, table); setView(root, btnComplaints);
    }

    /**
     * Builds the dialog from the record already loaded, with no new query, so it shows the data as
     * of the last rebuild.
     */
    private void showComplaintDetails(ComplaintRecord complaint) {
        Dialog<Void> dialog = new Dialog<>(); 
        dialog.setTitle("Issue Details: " + complaint.title); 
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        VBox content = new VBox(15); 
        content.setPadding(new Insets(20)); 
        content.setPrefWidth(500);
        Label lblUser = new Label("From: " + complaint.name + " (" + complaint.email + ")"); 
        lblUser.setStyle("-fx-font-weight: 800;");
        Label lblDate = new Label("Submitted on: " + complaint.createdAt);
        lblDate.getStyleClass().add("page-subtitle");
        TextArea descArea = new TextArea(complaint.description); 
        // The description can be read and scrolled but not changed, since nothing in the dialog
        // writes back.
        descArea.setEditable(false); 
        descArea.setWrapText(true);
        descArea.setPrefRowCount(10);
        content.getChildren().addAll(lblUser, lblDate, new Label("Description:"), descArea); 
        dialog.getDialogPane().setContent(content); 
        dialog.showAndWait();
    }

    /**
     * Sets the status only; refreshing the table is left to the caller, which rebuilds the view.
     */
    private void resolveComplaint(ComplaintRecord complaint) {
        try (Connection conn = DBConnection.connect(); PreparedStatement pstmt = conn.prepareStatement("UPDATE complaints SET status = 'Resolved' WHERE id = ?")) {
            pstmt.setInt(1, complaint.id); pstmt.executeUpdate(); showToast("Complaint marked as resolved", Toast.ToastType.SUCCESS);
        } catch (Exception e) { e.printStackTrace(); showToast("Failed to resolve complaint", Toast.ToastType.ERROR); }
    }

    /**
     * Loads configuration row 1 into a form; Apply writes it back through saveConfiguration.
     */
    @FXML
    public void showSettingsView() {
        VBox root = new VBox(25); root.setPadding(new Insets(30)); root.getStyleClass().add("content-pane");
        Label title = new Label("Application Control Center"); title.getStyleClass().add("page-title");
        
        VBox card = new VBox(30); card.getStyleClass().addAll("dash-card", "surface-card");
        card.setPadding(new Insets(40)); card.setMaxWidth(820);

        GridPane grid = new GridPane(); grid.setHgap(30); grid.setVgap(20);
        TextField softwareNameField = new TextField();
        TextField developerNameField = new TextField();
        // resolveStatusStyle gives Running and Maintenance their own colors, while Down and any
        // other value share the third style.
        ComboBox<String> serverStatusCombo = new ComboBox<>(FXCollections.observableArrayList("Running", "Maintenance", "Down"));
        serverStatusCombo.setMaxWidth(Double.MAX_VALUE);
        TextField versionField = new TextField();
        CheckBox maintenanceCheck = new CheckBox("Enable Global Maintenance Mode");
        
        // If row 1 is missing or the read fails, the fields stay empty and the check box stays
        // unticked.
        try (Connection conn = DBConnection.connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM configuration WHERE id = 1")) {
            if (rs.next()) {
                softwareNameField.setText(rs.getString("software_name"));
                developerNameField.setText(rs.getString("developer_name"));
                serverStatusCombo.setValue(rs.getString("server_status"));
                versionField.setText(rs.getString("latest_version"));
                maintenanceCheck.setSelected(rs.getBoolean("maintenance_mode"));
            }
        } catch (Exception e) { e.printStackTrace(); }

        grid.add(new Label("SOFTWARE BRAND NAME"), 0, 0); grid.add(softwareNameField, 1, 0);
        grid.add(new Label("DEVELOPER ORGANIZATION"), 0, 1); grid.add(developerNameField, 1, 1);
        grid.add(new Label("INFRASTRUCTURE STATUS"), 0, 2); grid.add(serverStatusCombo, 1, 2);
        grid.add(new Label("BUILD VERSION"), 0, 3); grid.add(versionField, 1, 3);
        grid.add(maintenanceCheck, 1, 4);

        Button btnSave = new Button("Apply System Changes");
        btnSave.getStyleClass().add("btn-primary");
        btnSave.setMinWidth(250);
        // Values are read when the button is pressed, not when the view is built, so any edits
        // made in between are included.
        btnSave.setOnAction(e -> saveConfiguration(softwareNameField.getText(), developerNameField.getText(), serverStatusCombo.getValue(), versionField.getText(), maintenanceCheck.isSelected()));

        card.getChildren().addAll(grid, btnSave);
        root.getChildren().addAll(title, card); setView(root, btnSettings);
    }

    /**
     * Always updates the row with id 1. The header labels change only after executeUpdate returns
     * without an exception, so a failed save leaves the header as it was.
     */
    private void saveConfiguration(String soft, String dev, String status, String ver, boolean maint) {
        try (Connection conn = DBConnection.connect(); PreparedStatement pstmt = conn.prepareStatement("UPDATE configuration SET software_name=?, developer_name=?, server_status=?, latest_version=?, maintenance_mode=? WHERE id=1")) {
            pstmt.setString(1, soft); pstmt.setString(2, dev); pstmt.setString(3, status); pstmt.setString(4, ver); pstmt.setBoolean(5, maint);
            pstmt.executeUpdate(); 
            showToast("System configuration updated", Toast.ToastType.SUCCESS); 
            adminHeaderStatusLabel.setText(status.toUpperCase());
            adminHeaderStatusLabel.setStyle(resolveStatusStyle(status));
            adminSoftwareTitleLabel.setText(soft.toUpperCase());
        } catch (Exception e) { 
            e.printStackTrace(); 
            showToast("Failed to apply configuration", Toast.ToastType.ERROR);
        }
    }

    /**
     * A plain holder filled by fetchUsers; its package-private fields are read directly by the
     * table cells, the filter and the form.
     */
    public static class UserRecord {
        int id; String name, email, phone, kocode; LocalDate expiryDate; boolean approved, isAdmin;
        UserRecord(int id, String name, String email, String phone, String kocode, LocalDate expiryDate, boolean approved, boolean isAdmin) { this.id = id; this.name = name; this.email = email; this.phone = phone; this.kocode = kocode; this.expiryDate = expiryDate; this.approved = approved; this.isAdmin = isAdmin; }
    }

    /**
     * A plain holder filled in showComplaintsView, with createdAt already formatted as text.
     */
    public static class ComplaintRecord {
        int id; String name, email, title, description, status, createdAt;
        ComplaintRecord(int id, String name, String email, String title, String description, String status, String createdAt) { this.id = id; this.name = name; this.email = email; this.title = title; this.description = description; this.status = status; this.createdAt = createdAt; }
    }

    /**
     * Loads the login screen into a new scene with the app stylesheet and swaps it onto the same
     * stage, so this controller's views go away with the old scene.
     */
    @FXML
    public void logout(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/dormeza/login.fxml"));
            Scene loginScene = new Scene(loader.load());
            loginScene.getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
            Stage stage = (Stage) contentArea.getScene().getWindow();
            stage.setTitle("PNBCSP CLUB - Secure Login");
            stage.setScene(loginScene); stage.show();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Compares without regard to case, so 'Running' and 'RUNNING' get the same style; null and any
     * other text fall through to the last style.
     */
    private String resolveStatusStyle(String status) {
        if ("running".equalsIgnoreCase(status)) return "-fx-text-fill: #91f0c3; -fx-font-weight: 800;";
        if ("maintenance".equalsIgnoreCase(status)) return "-fx-text-fill: #ffd18b; -fx-font-weight: 800;";
        return "-fx-text-fill: #ffc1ca; -fx-font-weight: 800;";
    }

    /**
     * Needs contentArea to be attached to a shown window, which holds whenever a button in this
     * panel has been clicked.
     */
    private void showToast(String message, Toast.ToastType type) {
        Stage stage = (Stage) contentArea.getScene().getWindow();
        Toast.show(stage, message, type);
    }
}
