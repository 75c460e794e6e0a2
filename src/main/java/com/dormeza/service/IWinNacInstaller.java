/*
 * Runs the three lifecycle steps for the iWinNac module. Each step resolves one bundled
 * executable, runs it with administrator rights in its own folder, and turns any nonzero exit code
 * into an exception. Progress goes to the callback at 20 percent, at 40 during install, and at 100
 * only after a zero exit code, so a caller that sees 100 knows the step succeeded. The methods
 * share no state and need no order of calls.
 */
package com.dormeza.service;

import com.dormeza.util.InstallerUtils;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Installs, refreshes and uninstalls iWinNac from files bundled under exes/iWinNac/bin, reporting
 * progress through the callback and throwing on any nonzero exit code.
 */
public class IWinNacInstaller {
    public static void install(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Preparing iWinNac Installer...", 20);
        // The same relative path works both beside a packaged .exe and under the working directory
        // of a run from the project folder.
        Path exePath = InstallerUtils.resolveResourcePath("exes/iWinNac/bin/setup.exe");
        // Checked here so a missing package fails before any elevation prompt
        if (!Files.exists(exePath)) throw new FileNotFoundException("iWinNac package not found: " + exePath);

        callback.onProgress("Launching iWinNac Installer...", 40);
        // The executable's own folder is its working directory, so the setup can find files
        // shipped beside it; the call blocks until the elevated process exits.
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        // On failure the exception replaces the 100 percent message, so the callback's last report
        // stays at 40.
        if (exitCode != 0) {
            throw new IllegalStateException("iWinNac installation failed with exit code " + exitCode);
        }
        callback.onProgress("iWinNac installed successfully.", 100);
    }

    public static void refresh(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Refreshing iWinNac...", 20);
        Path exePath = InstallerUtils.resolveResourcePath("exes/iWinNac/bin/refresh.exe");
        // Unlike install, no existence check runs first; the outcome depends only on the exit code
        // that runElevated returns.
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        if (exitCode != 0) {
            throw new IllegalStateException("iWinNac refresh failed with exit code " + exitCode);
        }
        callback.onProgress("iWinNac refreshed successfully.", 100);
    }

    public static void uninstall(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Uninstalling iWinNac...", 20);
        Path exePath = InstallerUtils.resolveResourcePath("exes/iWinNac/bin/uninstall.exe");
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        if (exitCode != 0) {
            throw new IllegalStateException("iWinNac uninstall failed with exit code " + exitCode);
        }
        callback.onProgress("iWinNac removed successfully.", 100);
    }
}
