/*
 * Installs, refreshes and removes a bundled package by running elevated processes from a resource
 * folder, reporting progress through the caller's callback. `install` checks that the zip exists
 * and builds a PowerShell script. That script extracts the zip beside itself and runs two bundled
 * setup executables silently, one after the other. `refresh` and `uninstall` each run one bundled
 * executable elevated from that executable's own folder. Every method reports 20 at the start and
 * reports 100 only after a zero exit code; a nonzero code becomes an `IllegalStateException`, so
 * no 100 report follows a failure.
 */
package com.dormeza.service;

import com.dormeza.util.InstallerUtils;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

public class MantraInstaller {
    public static void install(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Preparing Mantra Installer...", 20);
        Path zipPath = InstallerUtils.resolveResourcePath("exes/Mantra/bin/mantra.zip");
        // The zip's folder becomes the script's working directory, and the script finds the zip
        // and its extract folder through `Get-Location`, so the two must stay in the same folder.
        Path binDir = zipPath.getParent();
        if (!Files.exists(zipPath)) throw new FileNotFoundException("Mantra package not found: " + zipPath);

        // `$ErrorActionPreference = 'Stop'` makes any failing cmdlet end the script with a nonzero
        // code. `-Wait -PassThru` makes each executable finish before its exit code is read. The
        // second executable starts only after the first returns 0, and both get the same
        // silent-install switches.
        String script =
            "$ErrorActionPreference = 'Stop';\n" +
            "$zipPath = Join-Path (Get-Location) 'mantra.zip';\n" +
            "$extractDir = Join-Path (Get-Location) 'mantra';\n" +
            "if (!(Test-Path -LiteralPath $zipPath)) { throw 'mantra.zip not found.' }\n" +
            "New-Item -ItemType Directory -Path $extractDir -Force | Out-Null;\n" +
            "Expand-Archive -LiteralPath $zipPath -DestinationPath $extractDir -Force;\n" +
            "$driver = Join-Path $extractDir 'mantra-driver.exe';\n" +
            "$rd = Join-Path $extractDir 'mantra-rd.exe';\n" +
            "if (!(Test-Path -LiteralPath $driver)) { throw 'mantra-driver.exe not found after extraction.' }\n" +
            "if (!(Test-Path -LiteralPath $rd)) { throw 'mantra-rd.exe not found after extraction.' }\n" +
            "$flags = @('/VERYSILENT', '/SUPPRESSMSGBOXES', '/NORESTART', '/SP-');\n" +
            "$p = Start-Process -FilePath $driver -ArgumentList $flags -WorkingDirectory $extractDir -PassThru -Wait;\n" +
            "if ($p.ExitCode -ne 0) { throw \"Mantra Driver installer failed with exit code $($p.ExitCode).\" }\n" +
            "$p = Start-Process -FilePath $rd -ArgumentList $flags -WorkingDirectory $extractDir -PassThru -Wait;\n" +
            "if ($p.ExitCode -ne 0) { throw \"Mantra RD installer failed with exit code $($p.ExitCode).\" }\n" +
            "exit 0;\n";

        callback.onProgress("Launching Mantra Installer...", 40);

        // The script exits 0 only after both executables have returned 0; any throw inside it
        // yields a nonzero code here.
        int exitCode = InstallerUtils.runElevatedScript(script, binDir.toString());
        if (exitCode != 0) {
            throw new IllegalStateException("Mantra installation failed with exit code " + exitCode);
        }
        callback.onProgress("Mantra installed successfully.", 100);
    }

    public static void refresh(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Refreshing Mantra...", 20);
        Path exePath = InstallerUtils.resolveResourcePath("exes/Mantra/bin/refresh.exe");
        // Unlike `install`, there is no existence check here, so a missing executable shows up
        // only as a failure from `runElevated`.
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        if (exitCode != 0) {
            throw new IllegalStateException("Mantra refresh failed with exit code " + exitCode);
        }
        callback.onProgress("Mantra refreshed successfully.", 100);
    }

    public static void uninstall(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Uninstalling Mantra...", 20);
        Path exePath = InstallerUtils.resolveResourcePath("exes/Mantra/bin/uninstall.exe");
        // Same pattern as `refresh`: the executable runs from its own folder, and only exit code 0
        // counts as success.
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        if (exitCode != 0) {
            throw new IllegalStateException("Mantra uninstall failed with exit code " + exitCode);
        }
        callback.onProgress("Mantra removed successfully.", 100);
    }
}
