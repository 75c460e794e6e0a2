/*
 * Drives the main screen shown after sign-in. initializeDashboard must be called with the session
 * before anything else: it fills the header from configuration row 1, builds the user menu,
 * renders the service cards and reads the server status. Card buttons go through runServiceTask.
 * It runs the chosen installer or utility on a background thread, shows the progress overlay and
 * disables every registered action button until the work ends. Installer progress comes back
 * through a callback that posts updates to the JavaFX thread. Menu dialogs read and write the
 * users and complaints tables, and logout swaps the stage's scene for the login view.
 */
package com.dormeza.controller;

import com.dormeza.App;
import com.dormeza.model.UserSession;
import com.dormeza.service.IWinNacInstaller;
import com.dormeza.service.MantraInstaller;
import com.dormeza.service.MorphoInstaller;
import com.dormeza.util.BrowserUtility;
import com.dormeza.util.DBConnection;
import com.dormeza.util.InstallerUtils;
import com.dormeza.util.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

public class DashboardController {

    /**
     * Formats the subscription expiry in the meta label as a two-digit day, abbreviated month name
     * (in the default locale) and four-digit year.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM uuuu");
    /**
     * Cards are rendered in this list's order. The second constructor argument is the id that the
     * install, refresh and uninstall switches match on. A new entry needs a matching case in all
     * three, or its buttons end in an "Unknown module" error toast.
     */
    private static final List<AppModuleDefinition> MODULES = List.of(
            new AppModuleDefinition(
                    "iWinNac",
                    "iwinnac",
                    "/img/iWinNac.png",
                    "Advanced networking utility for secure CSP connectivity and NAC verification service."),
            new AppModuleDefinition(
                    "Morpho",
                    "morpho",
                    "/img/Morpho.png",
                    "Essential biometric driver suite for Morpho fingerprint scanners. Includes RD service management."),
            new AppModuleDefinition(
                    "Mantra",
                    "mantra",
                    "/img/Mantra.png",
                    "Certified MFS100 biometric drivers and diagnostic tools. Ensures seamless authentication.")
    );

    /**
     * Injected by FXMLLoader. Most uses are null-guarded, so a layout that omits a control mostly
     * just skips that part of the setup.
     */
    @FXML private Label welcomeLabel;
    @FXML private TilePane toolsContainer;
    @FXML private Label softwareTitleLabel;
    @FXML private Label headerStatusLabel;
    @FXML private Label dashboardMetaLabel;
    @FXML private MenuButton userMenuButton;
    @FXML private StackPane logoContainer;
    @FXML private VBox progressOverlay;
    @FXML private Label progressStatusLabel;
    @FXML private ProgressBar taskProgressBar;
    @FXML private ProgressIndicator taskProgressIndicator;

    /**
     * Collects every button that starts a service task as the cards are built, so runServiceTask
     * can disable them together. The list is cleared on each render so buttons from an earlier
     * render are dropped.
     */
    private final List<Button> serviceActionButtons = new ArrayList<>();
    private UserSession activeSession;
    /**
     * Set on the FX thread when a task starts and cleared by the worker thread in its finally
     * block. It is volatile so the FX thread sees the worker's reset.
     */
    private volatile boolean serviceActionRunning;

    /**
     * Stores the session that reports, complaints and profile rely on later. Any exception while
     * reading configuration row 1, including a failed connection, falls back to the generic
     * labels. Example: name "Tools" with version "2.1" gives "Welcome to Tools V2.1". A null
     * version leaves a trailing space after the name.
     */
    public void initializeDashboard(UserSession userSession, String startupMessage) {
        this.activeSession = userSession;

        try (Connection conn = DBConnection.connect();
             Statement stmt = conn.createStatement()) {
            
            ResultSet rs = stmt.executeQuery(
                "SELECT software_name, latest_version FROM configuration WHERE id = 1"
            );
            // Only the first row is read. If no row has id 1, both labels keep their FXML text.
            if (rs.next()) {
                String appName = rs.getString("software_name");
                String appVersion = rs.getString("latest_version");
                if (softwareTitleLabel != null) softwareTitleLabel.setText(appName.toUpperCase());
                if (welcomeLabel != null) welcomeLabel.setText("Welcome to " + appName + " " + (appVersion != null ? "V" + appVersion : ""));
            }
        } catch (Exception e) {
            if (softwareTitleLabel != null) softwareTitleLabel.setText("CSP SERVICE WORKSPACE");
            if (welcomeLabel != null) welcomeLabel.setText("Welcome to CSP SUPPORT TOOLS");
        }

        if (userMenuButton != null) {
            userMenuButton.setText(userSession.getDisplayName());
            // Items are cleared first so a repeated call does not duplicate them. The final order
            // is Approve Users (admins only), My Complaints, a separator, Profile, then Logout.
            userMenuButton.getItems().clear();

            if (userSession.isAdmin()) {
                MenuItem adminItem = new MenuItem("Approve Users");
                adminItem.setOnAction(e -> showApprovalDialog());
                userMenuButton.getItems().add(adminItem);
            }

            MenuItem complaintsItem = new MenuItem("My Complaints");
            complaintsItem.setOnAction(e -> showComplaintsDialog());
            userMenuButton.getItems().add(complaintsItem);

            userMenuButton.getItems().add(new SeparatorMenuItem());

            MenuItem profileItem = new MenuItem("Profile");
            profileItem.setOnAction(e -> showProfile());
            
            MenuItem logoutItem = new MenuItem("Logout");
            logoutItem.setOnAction(e -> logout());
            
            userMenuButton.getItems().addAll(profileItem, logoutItem);
        }

        if (dashboardMetaLabel != null) {
            dashboardMetaLabel.setText(
                    userSession.getEmail() + "   |   Subscription Expiry: " + DATE_FORMAT.format(userSession.getExpiryDate())
            );
        }

        // The title query and the status query each open their own connection, so each has its own
        // fallback when it fails.
        setupLogo();
        renderServiceWorkspace();
        updateServerStatus();

        if (startupMessage != null && !startupMessage.isEmpty()) {
            // Deferred with runLater so it runs after the caller's current work on the FX thread
            // has finished. showToast drops the message if softwareTitleLabel is not yet in a
            // scene.
            Platform.runLater(() -> showToast(startupMessage, Toast.ToastType.SUCCESS));
        }
    }

    /**
     * Reads server_status from configuration row 1 and colours the header through
     * resolveStatusStyle. Any exception shows "UNKNOWN" with the fallback colour.
     */
    private void updateServerStatus() {
        if (headerStatusLabel == null) return;
        
        try (Connection conn = DBConnection.connect();
             Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT server_status FROM configuration WHERE id = 1");
            if (rs.next()) {
                String status = rs.getString("server_status");
                headerStatusLabel.setText(status.toUpperCase());
                headerStatusLabel.setStyle(resolveStatusStyle(status));
            }
        } catch (Exception e) {
            headerStatusLabel.setText("UNKNOWN");
            headerStatusLabel.setStyle(resolveStatusStyle("unknown"));
        }
    }

    /**
     * Rebuilds the grid from scratch: one card per MODULES entry in list order, then the browser
     * utility card last.
     */
    private void renderServiceWorkspace() {
        if (toolsContainer == null) {
            return;
        }

        serviceActionButtons.clear();
        toolsContainer.getChildren().clear();
        toolsContainer.setHgap(20);
        toolsContainer.setVgap(20);

        for (AppModuleDefinition module : MODULES) {
            toolsContainer.getChildren().add(buildModuleCard(module));
        }
        
        toolsContainer.getChildren().add(buildBrowserUtilityCard());
    }

    /**
     * Builds the icon, title, description and three buttons bound to def.id. All three buttons are
     * registered in serviceActionButtons, so they are disabled while any module's task runs, not
     * only this one's.
     */
    private VBox buildModuleCard(AppModuleDefinition def) {
        VBox card = new VBox(12);
        card.getStyleClass().addAll("dash-card", "surface-card");
        card.setPrefWidth(280);
        card.setMinHeight(300);
        card.setAlignment(Pos.TOP_CENTER);
        card.setPadding(new Insets(20));

        // Falls back to a lettered badge when the module icon cannot be loaded
        try {
            InputStream is = getClass().getResourceAsStream(def.iconPath);
            if (is == null) throw new IllegalStateException("Icon missing");
            Image icon = new Image(is);
            ImageView iconView = new ImageView(icon);
            iconView.setFitHeight(48);
            iconView.setPreserveRatio(true);
            card.getChildren().add(iconView);
        } catch (Exception e) {
            // The badge letter is the first character of the display name; "Morpho" shows "M".
            Label placeholderText = new Label(def.displayName.substring(0, 1));
            placeholderText.setStyle("-fx-font-size: 24px; -fx-font-weight: 800; -fx-text-fill: white;");
            StackPane placeholder = new StackPane(placeholderText);
            placeholder.setPrefSize(48, 48);
            placeholder.setStyle("-fx-background-color: #2f6fdd; -fx-background-radius: 24;");
            card.getChildren().add(placeholder);
        }

        Label titleLabel = new Label(def.displayName.toUpperCase());
        titleLabel.getStyleClass().add("card-title");

        Label descLabel = new Label(def.description);
        descLabel.setWrapText(true);
        descLabel.setTextAlignment(TextAlignment.CENTER);
        descLabel.getStyleClass().add("card-copy");
        descLabel.setMinHeight(50);

        VBox bodyArea = new VBox(8);
        bodyArea.setAlignment(Pos.CENTER);

        Button primaryBtn = new Button("Install Service");
        primaryBtn.setMaxWidth(Double.MAX_VALUE);
        primaryBtn.getStyleClass().add("btn-primary");
        // The handler receives def.id, not the display name, so the switch cases must match the
        // lowercase ids in MODULES.
        primaryBtn.setOnAction(e -> handleJavaInstall(def.id));
        
        Button refreshBtn = new Button("Refresh");
        refreshBtn.setMaxWidth(Double.MAX_VALUE);
        refreshBtn.getStyleClass().add("btn-secondary");
        refreshBtn.setOnAction(e -> handleJavaRefresh(def.id));

        Button uninstallBtn = new Button("Uninstall");
        uninstallBtn.setMaxWidth(Double.MAX_VALUE);
        uninstallBtn.getStyleClass().add("btn-danger");
        uninstallBtn.setOnAction(e -> handleJavaUninstall(def.id));

        serviceActionButtons.add(primaryBtn);
        serviceActionButtons.add(refreshBtn);
        serviceActionButtons.add(uninstallBtn);
        
        bodyArea.getChildren().addAll(primaryBtn, refreshBtn, uninstallBtn);

        card.getChildren().addAll(titleLabel, descLabel, bodyArea);
        return card;
    }

    /**
     * Builds the fourth card. The shortcut button works directly on the FX thread, while the
     * timezone button goes through runServiceTask. Both are registered so both are disabled while
     * a service task runs.
     */
    private VBox buildBrowserUtilityCard() {
        VBox card = new VBox(12);
        card.getStyleClass().addAll("dash-card", "surface-card");
        card.setPrefWidth(280);
        card.setMinHeight(300);
        card.setAlignment(Pos.TOP_CENTER);
        card.setPadding(new Insets(20));

        Label iconLbl = new Label("B");
        iconLbl.setStyle("-fx-font-size: 28px; -fx-font-weight: 800; -fx-text-fill: white; -fx-background-color: #2f6fdd; -fx-background-radius: 24; -fx-alignment: center;");
        iconLbl.setPrefSize(48, 48);

        Label browserTitle = new Label("SECURE BROWSER");
        browserTitle.getStyleClass().add("card-title");

        Label descLabel = new Label("Optimized secure browser settings for CSP portals. Java configuration utility.");
        descLabel.setWrapText(true);
        descLabel.setTextAlignment(TextAlignment.CENTER);
        descLabel.getStyleClass().add("card-copy");
        descLabel.setMinHeight(50);

        Button copyDesktopBtn = new Button("Add to Desktop");
        copyDesktopBtn.setMaxWidth(Double.MAX_VALUE);
        copyDesktopBtn.getStyleClass().add("btn-primary");
        copyDesktopBtn.setOnAction(e -> {
            try {
                BrowserUtility.addDesktopShortcut();
                showToast("Shortcut created on Desktop.", Toast.ToastType.SUCCESS);
            } catch (Exception ex) {
                showToast("Failed to create shortcut.", Toast.ToastType.ERROR);
            }
        });

        Button timezoneBtn = new Button("Timezone");
        timezoneBtn.setMaxWidth(Double.MAX_VALUE);
        timezoneBtn.getStyleClass().add("btn-secondary");
        timezoneBtn.setOnAction(e -> {
            runServiceTask(() -> {
                // Runs on the worker thread inside runServiceTask. If the executable is missing,
                // the IOException message is appended to the failure toast: "Timezone
                // configuration failed. Timezone utility not found."
                Path timezoneExe = InstallerUtils.resolveResourcePath("exes/timezone/bin/timezone.exe");
                if (!Files.exists(timezoneExe)) throw new IOException("Timezone utility not found.");
                
                // Indeterminate progress while the elevated utility runs
                Platform.runLater(() -> {
                    if (progressStatusLabel != null) progressStatusLabel.setText("Configuring Timezone...");
                    // A value of -1.0 switches the ProgressBar to indeterminate mode, because the
                    // external utility reports no percentage.
                    if (taskProgressBar != null) taskProgressBar.setProgress(-1.0);
                });
                
                // A non-zero return becomes an exception and then an error toast. For example, a
                // return of 5 shows "Timezone configuration failed. Utility failed with exit code:
                // 5".
                int exitCode = InstallerUtils.runElevated(timezoneExe.toString(), timezoneExe.getParent().toString());
                if (exitCode != 0) throw new IOException("Utility failed with exit code: " + exitCode);
                
                // The success toast appears only after exit code 0. The overlay is hidden
                // afterwards by runServiceTask's finally block.
                Platform.runLater(() -> showToast("Timezone synchronized successfully.", Toast.ToastType.SUCCESS));
            }, "Timezone configuration failed.");
        });
        
        serviceActionButtons.add(copyDesktopBtn);
        serviceActionButtons.add(timezoneBtn);

        card.getChildren().addAll(iconLbl, browserTitle, descLabel, copyDesktopBtn, timezoneBtn);
        return card;
    }

    /**
     * The installer is chosen by module id on the worker thread. An unknown id throws, and the
     * toast reads "Installation failed. Unknown module: " followed by the id.
     */
    private void handleJavaInstall(String moduleId) {
        runServiceTask(() -> {
            InstallerUtils.ProgressCallback callback = buildProgressCallback();
            switch (moduleId) {
                case "iwinnac" -> IWinNacInstaller.install(callback);
                case "morpho" -> MorphoInstaller.install(callback);
                case "mantra" -> MantraInstaller.install(callback);
                default -> throw new IllegalArgumentException("Unknown module: " + moduleId);
            }
        }, "Installation failed.");
    }

    /**
     * Same dispatch as install, but calls each installer's refresh. Failures are prefixed with
     * "Refresh failed.".
     */
    private void handleJavaRefresh(String moduleId) {
        runServiceTask(() -> {
            InstallerUtils.ProgressCallback callback = buildProgressCallback();
            switch (moduleId) {
                case "iwinnac" -> IWinNacInstaller.refresh(callback);
                case "morpho" -> MorphoInstaller.refresh(callback);
                case "mantra" -> MantraInstaller.refresh(callback);
                default -> throw new IllegalArgumentException("Unknown module: " + moduleId);
            }
        }, "Refresh failed.");
    }

    /**
     * Same dispatch again, calling uninstall, with the prefix "Uninstall failed.".
     */
    private void handleJavaUninstall(String moduleId) {
        runServiceTask(() -> {
            InstallerUtils.ProgressCallback callback = buildProgressCallback();
            switch (moduleId) {
                case "iwinnac" -> IWinNacInstaller.uninstall(callback);
                case "morpho" -> MorphoInstaller.uninstall(callback);
                case "mantra" -> MantraInstaller.uninstall(callback);
                default -> throw new IllegalArgumentException("Unknown module: " + moduleId);
            }
        }, "Uninstall failed.");
    }

    // Forwards installer progress (percent 0-100) to the overlay on the FX thread
    private InstallerUtils.ProgressCallback buildProgressCallback() {
        // A new callback is built per task, and each report is queued to the FX thread. A pct of
        // 45 sets the bar to 0.45. Any report at 100 or above also toasts the message, so repeated
        // 100 reports toast repeatedly.
        return (msg, pct) -> Platform.runLater(() -> {
            if (progressStatusLabel != null) progressStatusLabel.setText(msg);
            if (taskProgressBar != null) taskProgressBar.setProgress(pct / 100.0);
            if (pct >= 100) showToast(msg, Toast.ToastType.SUCCESS);
        });
    }

    // Runs one service action at a time on a background thread, locking the action buttons meanwhile
    private void runServiceTask(CheckedAction action, String failureMessage) {
        // Only the button handlers on the FX thread reach this check. A second request is refused
        // with an info toast rather than queued.
        if (serviceActionRunning) {
            showToast("Another service action is already running.", Toast.ToastType.INFO);
            return;
        }

        // The flag is set and the buttons disabled before the thread starts, so a click arriving
        // before the worker runs is already refused.
        serviceActionRunning = true;
        setServiceActionsDisabled(true);
        if (progressOverlay != null) {
            progressOverlay.setVisible(true);
            progressOverlay.setManaged(true);
        }

        // Any exception from the action becomes one error toast: the failure prefix plus the
        // exception message when it is not blank. For example, "Refresh failed." with "Access
        // denied" shows "Refresh failed. Access denied". A null or blank message shows the prefix
        // alone.
        Thread worker = new Thread(() -> {
            try {
                action.run();
            } catch (Exception e) {
                String detail = e.getMessage();
                String message = failureMessage;
                if (detail != null && !detail.isBlank()) {
                    message = failureMessage + " " + detail;
                }
                String finalMessage = message;
                Platform.runLater(() -> showToast(finalMessage, Toast.ToastType.ERROR));
            } finally {
                // The flag resets immediately on the worker thread. Re-enabling the buttons and
                // hiding the overlay are queued to the FX thread, because controls may only be
                // changed there.
                serviceActionRunning = false;
                Platform.runLater(() -> {
                    setServiceActionsDisabled(false);
                    if (progressOverlay != null) {
                        progressOverlay.setVisible(false);
                        progressOverlay.setManaged(false);
                    }
                });
            }
        }, "service-action-worker");
        // A daemon thread, so a running worker does not keep the JVM alive when the application
        // exits.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Only affects buttons collected during the most recent render.
     */
    private void setServiceActionsDisabled(boolean disabled) {
        for (Button button : serviceActionButtons) {
            button.setDisable(disabled);
        }
    }

    /**
     * Reachable only from the admin menu item. The list reloads after each approval, and since the
     * query selects approved = FALSE, approved users drop out of it.
     */
    private void showApprovalDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Admin - Approve Users");
        dialog.setHeaderText("Pending User Registrations");
        
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        
        VBox container = new VBox(10);
        container.setPrefWidth(500);
        container.setPadding(new Insets(20));
        
        ListView<UserApprovalItem> list = new ListView<>();
        refreshApprovalList(list);
        
        Button approveBtn = new Button("Approve Selected");
        approveBtn.getStyleClass().add("btn-primary");
        approveBtn.setOnAction(e -> {
            UserApprovalItem selected = list.getSelectionModel().getSelectedItem();
            if (selected != null) {
                approveUser(selected.email);
                refreshApprovalList(list);
            }
        });
        
        container.getChildren().addAll(list, approveBtn);
        dialog.getDialogPane().setContent(container);
        dialog.showAndWait();
    }

    /**
     * The ListView shows each user through UserApprovalItem.toString as "name (email)". The list
     * is cleared first, so a database error leaves it empty and prints a stack trace.
     */
    private void refreshApprovalList(ListView<UserApprovalItem> list) {
        list.getItems().clear();
        try (Connection conn = DBConnection.connect();
             Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT name, email, phone, kocode FROM users WHERE approved = FALSE");
            while(rs.next()) {
                list.getItems().add(new UserApprovalItem(
                    rs.getString("name"),
                    rs.getString("email"),
                    rs.getString("phone"),
                    rs.getString("kocode")
                ));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Approval is keyed by email, so every row with that address is updated. The toast is anchored
     * to the main stage, not the dialog.
     */
    private void approveUser(String email) {
        try (Connection conn = DBConnection.connect();
             PreparedStatement ps = conn.prepareStatement("UPDATE users SET approved = TRUE WHERE email = ?")) {
            ps.setString(1, email);
            ps.executeUpdate();
            showToast("User approved.", Toast.ToastType.SUCCESS);
        } catch (Exception e) { e.printStackTrace(); showToast("Failed to approve user.", Toast.ToastType.ERROR); }
    }

    /**
     * Bound from the FXML layout. Fields that are empty after trimming are rejected with a toast
     * and nothing is saved. Cancel or closing the dialog does nothing.
     */
    @FXML
    private void openReportDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Submit Report");
        dialog.setHeaderText("Provide details for your technical report.");

        ButtonType submitButton = new ButtonType("Submit", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(submitButton, ButtonType.CANCEL);

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        
        TextField titleField = new TextField();
        titleField.setPromptText("Enter report title");
        
        TextArea descriptionArea = new TextArea();
        descriptionArea.setPromptText("Describe the problem...");
        descriptionArea.setPrefRowCount(5);

        content.getChildren().addAll(
                new Label("Title:"), titleField,
                new Label("Description:"), descriptionArea
        );

        dialog.getDialogPane().setContent(content);
        dialog.showAndWait().ifPresent(result -> {
            if (result == submitButton) {
                String title = titleField.getText().trim();
                String description = descriptionArea.getText().trim();

                if (title.isEmpty() || description.isEmpty()) {
                    showToast("Please fill all fields.", Toast.ToastType.ERROR);
                    return;
                }
                saveComplaint(title, description);
            }
        });
    }

    /**
     * The user id, name and email come from activeSession, not the dialog, so initializeDashboard
     * must have run first. The success toast needs at least one inserted row. Any exception shows
     * a generic failure toast.
     */
    private void saveComplaint(String title, String description) {
        try (Connection conn = DBConnection.connect();
             PreparedStatement stmt = conn.prepareStatement(
                     "INSERT INTO complaints (user_id, name, email, title, description) VALUES (?, ?, ?, ?, ?)"
             )) {
            
            stmt.setInt(1, activeSession.getId());
            stmt.setString(2, activeSession.getName());
            stmt.setString(3, activeSession.getEmail());
            stmt.setString(4, title);
            stmt.setString(5, description);

            if (stmt.executeUpdate() > 0) {
                showToast("Report submitted.", Toast.ToastType.SUCCESS);
            }
        } catch (Exception e) {
            showToast("Failed to submit.", Toast.ToastType.ERROR);
        }
    }

    /**
     * A read-only list of the current user's reports, newest first by created_at.
     */
    private void showComplaintsDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("My Complaints");
        dialog.setHeaderText("Status of your technical reports");

        VBox container = new VBox(10);
        container.setPrefWidth(500);
        container.setPadding(new Insets(20));

        ListView<String> listView = new ListView<>();
        refreshMyComplaints(listView);

        container.getChildren().addAll(new Label("Your previous reports:"), listView);
        dialog.getDialogPane().setContent(container);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.showAndWait();
    }

    private void refreshMyComplaints(ListView<String> listView) {
        listView.getItems().clear();
        try (Connection conn = DBConnection.connect();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT title, status, created_at FROM complaints WHERE user_id = ? ORDER BY created_at DESC"
             )) {
            stmt.setInt(1, activeSession.getId());
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // Each row reads "[status] title (timestamp)", with status and title as stored and
                // the timestamp in java.sql.Timestamp's own text form.
                listView.getItems().add("[" + rs.getString("status") + "] " + rs.getString("title") + " (" + rs.getTimestamp("created_at") + ")");
            }
        } catch (Exception e) { e.printStackTrace(); showToast("Failed to load reports.", Toast.ToastType.ERROR); }
    }

    @FXML
    private void showProfile() {
        // Returns quietly if no session is set yet, for example before initializeDashboard runs.
        if (activeSession == null) return;
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Account Information");
        alert.setHeaderText(activeSession.getDisplayName());
        // The expiry here uses the value's own toString rather than DATE_FORMAT, so it can look
        // different from the meta label.
        alert.setContentText(
                "Email: " + activeSession.getEmail() + "\n" +
                "Expiry: " + activeSession.getExpiryDate() + "\n" +
                "Role: " + (activeSession.isAdmin() ? "Administrator" : "Standard User")
        );
        alert.showAndWait();
    }

    /**
     * Reuses the current stage, found through softwareTitleLabel, and loads login.fxml fresh with
     * app.css attached. On an IOException the stack trace is printed and the dashboard stays
     * shown.
     */
    @FXML
    public void logout() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/dormeza/login.fxml"));
            Scene scene = new Scene(loader.load());
            scene.getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
            Stage stage = (Stage) softwareTitleLabel.getScene().getWindow();
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Replaces the logo container's children. A missing resource or failed load puts a
     * single-letter text label there instead.
     */
    private void setupLogo() {
        if (logoContainer == null) {
            return;
        }
        try {
            InputStream is = getClass().getResourceAsStream("/img/logo.png");
            if (is == null) throw new IllegalStateException("Logo missing");
            Image logo = new Image(is);
            ImageView logoView = new ImageView(logo);
            logoView.setFitHeight(32);
            logoView.setPreserveRatio(true);
            logoContainer.getChildren().setAll(logoView);
        } catch (Exception e) {
            Label fallback = new Label("P");
            fallback.setStyle("-fx-font-weight: 800; -fx-text-fill: white;");
            logoContainer.getChildren().setAll(fallback);
        }
    }

    /**
     * The comparison ignores case. "running" and "maintenance" each get their own colour; any
     * other value, including the "unknown" fallback, gets a third.
     */
    private String resolveStatusStyle(String status) {
        if ("running".equalsIgnoreCase(status)) {
            return "-fx-text-fill: #91f0c3; -fx-font-weight: 800;";
        }
        if ("maintenance".equalsIgnoreCase(status)) {
            return "-fx-text-fill: #ffd18b; -fx-font-weight: 800;";
        }
        return "-fx-text-fill: #ffc1ca; -fx-font-weight: 800;";
    }

    /**
     * Finds the stage through softwareTitleLabel's scene and drops the message if there is no
     * scene. Worker threads reach it only through Platform.runLater.
     */
    private void showToast(String message, Toast.ToastType type) {
        if (softwareTitleLabel != null && softwareTitleLabel.getScene() != null) {
            Stage stage = (Stage) softwareTitleLabel.getScene().getWindow();
            Toast.show(stage, message, type);
        }
    }

    /**
     * A plain holder. The constructor takes the display name before the id, which is why each
     * MODULES entry lists the name first.
     */
    private static class AppModuleDefinition {
        String id;
        String displayName;
        String iconPath;
        String description;
        AppModuleDefinition(String displayName, String id, String iconPath, String description) {
            this.displayName = displayName;
            this.id = id;
            this.iconPath = iconPath;
            this.description = description;
        }
    }

    /**
     * Phone and kocode are carried but not displayed. Only name and email appear, and the email is
     * the key approveUser updates by.
     */
    private static class UserApprovalItem {
        String name; String email; String phone; String kocode;
        UserApprovalItem(String name, String email, String phone, String kocode) {
            this.name = name; this.email = email; this.phone = phone; this.kocode = kocode;
        }
        @Override
        public String toString() { return name + " (" + email + ")"; }
    }
    
    /**
     * Like Runnable but allowed to throw checked exceptions, so installer and utility failures
     * reach runServiceTask's error toast.
     */
    @FunctionalInterface
    private interface CheckedAction {
        void run() throws Exception;
    }
}
