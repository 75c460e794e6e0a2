/*
 * Tests the tool cards on a regular user's dashboard using the files copied from stubs/exes. It
 * covers the full install, refresh and uninstall of each module, and failure toasts that carry the
 * underlying exception text. It also covers the timezone action's three outcomes, the lock against
 * a second action while one runs, and the desktop shortcut. A test can swap single files freely
 * because the exes folder is rebuilt before each test.
 */
package com.dormeza;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javafx.scene.control.Button;
import javafx.scene.layout.TilePane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServiceActionsTest extends AppTest {

    /**
     * The array index is each module's card position on the dashboard; the browser card sits after
     * them at index 3.
     */
    private static final String[] MODULES = {"iWinNac", "Morpho", "Mantra"};
    private static final int BROWSER_CARD = 3;

    @BeforeEach
    void openDashboard() throws Exception {
        addUser("op@example.com", "pw", true, LocalDate.now().plusDays(20));
        logIn("op@example.com", "pw");
        waitUntil(() -> showing("#toolsContainer"));
    }

    private Button button(int card, String text) {
        // The lookup is scoped to one card, since every module card has buttons with the same
        // labels.
        return from(lookup("#toolsContainer").queryAs(TilePane.class).getChildren().get(card)).lookup(text).queryButton();
    }

    /** Clicks the button and waits for its toast and for the buttons to unlock again. */
    private void press(int card, String text, String toast) throws Exception {
        Button button = button(card, text);
        clickOn(button);
        waitForToast(toast);
        // Buttons stay locked while an action runs; waiting for unlock keeps the next press from
        // being refused.
        waitUntil(() -> !button.isDisabled());
    }

    private static void replaceStub(String path, String body) throws Exception {
        Path file = Path.of("exes", path);
        // The body decides the outcome, for example exit 5 for a failing exit code or sleep 2 for
        // a slow run.
        Files.writeString(file, "#!/bin/sh\n" + body + "\n");
        file.toFile().setExecutable(true);
    }

    @Test
    void eachModuleInstallsRefreshesAndUninstallsThroughStandIns() throws Exception {
        for (int card = 0; card < MODULES.length; card++) {
            String module = MODULES[card];
            press(card, "Install Service", module + " installed successfully.");
            press(card, "Refresh", module + " refreshed successfully.");
            press(card, "Uninstall", module + " removed successfully.");
        }
    }

    @Test
    void moduleFailuresCarryTheirCause() throws Exception {
        // Install checks for the package before running it, so the toast joins the card's failure
        // text with the not-found message.
        Files.delete(Path.of("exes/Morpho/bin/setup.exe"));
        press(1, "Install Service", "Installation failed. Morpho package not found: ");
        Files.delete(Path.of("exes/Mantra/bin/mantra.zip"));
        press(2, "Install Service", "Installation failed. Mantra package not found: ");
        replaceStub("iWinNac/bin/uninstall.exe", "exit 5");
        // Exit code 5 from the script is carried into the toast text.
        press(0, "Uninstall", "Uninstall failed. iWinNac uninstall failed with exit code 5");
    }

    @Test
    void timezoneReportsSuccessExitCodeAndMissingUtility() throws Exception {
        press(BROWSER_CARD, "Timezone", "Timezone synchronized successfully.");
        replaceStub("timezone/bin/timezone.exe", "exit 4");
        press(BROWSER_CARD, "Timezone", "Timezone configuration failed. Utility failed with exit code: 4");
        Files.delete(Path.of("exes/timezone/bin/timezone.exe"));
        // With the utility gone, the action reports that it was not found instead of an exit code.
        press(BROWSER_CARD, "Timezone", "Timezone configuration failed. Timezone utility not found.");
    }

    @Test
    void refusesSecondActionWhileOneRuns() throws Exception {
        // Sleeping keeps the timezone action running long enough for the second request to arrive.
        replaceStub("timezone/bin/timezone.exe", "sleep 2");
        clickOn(button(BROWSER_CARD, "Timezone"));
        Button refresh = button(2, "Refresh");
        // The lock spans every card, so a button on another card is disabled too.
        assertTrue(refresh.isDisabled());
        // A locked button cannot be clicked, so its handler is called as the click would
        interact(() -> refresh.getOnAction().handle(null));
        // The second request gets its own toast, while the first action still finishes normally.
        waitForToast("Another service action is already running.");
        waitForToast("Timezone synchronized successfully.");
    }

    @Test
    void addsBrowserShortcutToDesktop() throws Exception {
        Path home = Path.of("home").toAbsolutePath();
        Path shortcut = home.resolve("Desktop/Secure Browser.lnk");
        Files.deleteIfExists(shortcut);
        // Pointing user.home at a folder under the working directory keeps the copy off the real
        // desktop; the shortcut code reads the property on each call.
        System.setProperty("user.home", home.toString());

        press(BROWSER_CARD, "Add to Desktop", "Shortcut created on Desktop.");
        assertTrue(Files.exists(shortcut));

        Files.delete(shortcut);
        Files.delete(Path.of("exes/browser/bin/Secure Browser.lnk"));
        // Without the bundled shortcut the copy fails, so the failure toast shows and no file
        // appears.
        press(BROWSER_CARD, "Add to Desktop", "Failed to create shortcut.");
        assertFalse(Files.exists(shortcut));
    }
}
