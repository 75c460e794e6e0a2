/*
 * Installs, refreshes and uninstalls the Morpho module, with the same flow used for iWinNac. Each
 * step runs one executable from exes/Morpho/bin elevated in its own folder, waits for it and
 * throws IllegalStateException on a nonzero exit code. The callback gets 20 percent first, 40
 * before launching the setup, and 100 only once the exit code is zero. The class holds no state,
 * so steps can run in any order.
 */
package com.dormeza.service;

import com.dormeza.util.InstallerUtils;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Installs, refreshes and uninstalls Morpho from files bundled under exes/Morpho/bin, reporting
 * progress through the callback and throwing on any nonzero exit code.
 */
public class MorphoInstaller {
    public static void install(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Preparing Morpho Installer...", 20);
        // Resolved against the packaged program's folder or else the working directory, which is
        // where the tests copy their files.
        Path exePath = InstallerUtils.resolveResourcePath("exes/Morpho/bin/setup.exe");
        // Checked here so a missing package fails before any elevation prompt
        if (!Files.exists(exePath)) throw new FileNotFoundException("Morpho package not found: " + exePath);

        callback.onProgress("Launching Morpho Installer...", 40);
        // Blocks until the elevated setup exits; its folder is passed as working directory so
        // relative files inside the package resolve.
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        // Any code other than zero, negative ones included, fails the step and skips the success
        // message.
        if (exitCode != 0) {
            throw new IllegalStateException("Morpho installation failed with exit code " + exitCode);
        }
        callback.onProgress("Morpho installed successfully.", 100);
    }

    public static void refresh(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Refreshing Morpho...", 20);
        Path exePath = InstallerUtils.resolveResourcePath("exes/Morpho/bin/refresh.exe");
        // Refresh sends a single 20 percent report before running, with no existence check, so
        // only the exit code decides success.
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        if (exitCode != 0) {
            throw new IllegalStateException("Morpho refresh failed with exit code " + exitCode);
        }
        callback.onProgress("Morpho refreshed successfully.", 100);
    }

    public static void uninstall(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Uninstalling Morpho...", 20);
        Path exePath = InstallerUtils.resolveResourcePath("exes/Morpho/bin/uninstall.exe");
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        if (exitCode != 0) {
            throw new IllegalStateException("Morpho uninstall failed with exit code " + exitCode);
        }
        callback.onProgress("Morpho removed successfully.", 100);
    }
}
