package com.dormeza.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Puts the bundled secure-browser shortcut on the user's desktop.
 */
public class BrowserUtility {

    /** Throws when the bundled shortcut is missing; an older copy on the desktop is replaced. */
    public static void addDesktopShortcut() throws IOException {
        Path shortcut = InstallerUtils.resolveResourcePath("exes/browser/bin/Secure Browser.lnk");
        // user.home is read on each call, so changing the property redirects the copy.
        Path desktop = Path.of(System.getProperty("user.home"), "Desktop");
        // A home without a Desktop folder gets one rather than failing the copy.
        Files.createDirectories(desktop);
        Files.copy(shortcut, desktop.resolve(shortcut.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }
}
