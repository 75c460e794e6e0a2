/*
 * Base for the UI tests. Before each test it empties the database tables, rebuilds the exes folder
 * from stubs/exes, and starts the real application on TestFX's stage. Helpers log in through the
 * window, write and read rows over a fresh connection per call, and wait until the UI reaches a
 * state. Every query result comes back as text, so tests compare against strings.
 */
package com.dormeza;

import com.dormeza.util.DBConnection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.mindrot.jbcrypt.BCrypt;
import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Opens the real login window for each test, from a test database and a fresh copy of the
 * stand-ins under stubs/exes in the working directory, and logs in through it.
 */
public abstract class AppTest extends ApplicationTest {

    @Override
    public void start(Stage stage) throws Exception {
        // Each test begins at the application's first window, the login screen.
        new App().start(stage);
    }

    @BeforeEach
    void resetState() throws Exception {
        // Emptied tables are seeded again (admin, configuration row) on the next connect
        sql("DELETE FROM complaints");
        // Complaints are deleted first because their rows point at users through user_id.
        sql("DELETE FROM users");
        sql("DELETE FROM configuration");
        // This is the folder resolveResourcePath falls back to when the tests run from the working
        // directory.
        Path exes = Path.of("exes").toAbsolutePath();
        if (Files.exists(exes)) {
            try (Stream<Path> files = Files.walk(exes)) {
                // Reverse order visits files before their folders, so each folder is already empty
                // when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // basedir must be set as a system property by the build; without it Path.of fails.
        Path stubs = Path.of(System.getProperty("basedir"), "stubs", "exes");
        try (Stream<Path> files = Files.walk(stubs)) {
            // Files.walk yields a folder before its contents, so targets exist before files are
            // copied. The first path is the stubs root, which maps to exes itself. COPY_ATTRIBUTES
            // keeps the execute permission on POSIX systems.
            for (Path source : (Iterable<Path>) files::iterator) {
                Files.copy(source, exes.resolve(stubs.relativize(source).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    protected void logIn(String email, String password) {
        // Text is appended to whatever the fields hold, so a retry must clear them first.
        clickOn("#emailField").write(email);
        clickOn("#passwordField").write(password);
        clickOn("#loginButton");
    }

    protected static int addUser(String email, String password, boolean approved, LocalDate expiry) throws Exception {
        // The name is the part before @, and the password is stored as a BCrypt hash; phone and
        // kocode are fixed filler.
        sql("INSERT INTO users (name, email, password, phone, kocode, approved, expiry_date) VALUES (?, ?, ?, '999', 'KO1', ?, ?)",
                email.substring(0, email.indexOf('@')), email, BCrypt.hashpw(password, BCrypt.gensalt()), approved, java.sql.Date.valueOf(expiry));
        // Returns the id of the first row with that email.
        return Integer.parseInt(query("SELECT id FROM users WHERE email = ?", email));
    }

    protected static void sql(String sql, Object... params) throws Exception {
        try (Connection conn = DBConnection.connect(); PreparedStatement statement = conn.prepareStatement(sql)) {
            // JDBC parameter indexes start at 1.
            for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
            statement.execute();
        }
    }

    /** The first column of the first row, or null without a row. */
    protected static String query(String sql, Object... params) throws Exception {
        try (Connection conn = DBConnection.connect(); PreparedStatement statement = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
            ResultSet rs = statement.executeQuery();
            // Reading column 1 as a string turns counts and flags into text such as "0".
            return rs.next() ? rs.getString(1) : null;
        }
    }

    protected static void waitUntil(BooleanSupplier condition) throws Exception {
        // Fails after 15 seconds, then drains pending FX events so the UI has settled before
        // assertions run.
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition::getAsBoolean);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Waits for a toast whose text starts with the given text. */
    protected void waitForToast(String text) throws Exception {
        // Matching by prefix lets tests check messages whose tail, such as a file path, varies.
        waitUntil(() -> lookup(".toast").queryAllAs(Label.class).stream().anyMatch(l -> l.getText().startsWith(text)));
    }

    protected boolean showing(String query) {
        // Returns false rather than throwing, so it fits inside waitUntil conditions.
        return lookup(query).tryQuery().isPresent();
    }
}
