package com.dormeza.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs the vendors' tools with administrator rights through PowerShell's RunAs verb, and finds the
 * files bundled beside the program.
 */
public class InstallerUtils {

    public interface ProgressCallback {
        void onProgress(String message, int percent);
    }

    /** Whether this process has administrator rights; false off Windows or when it cannot be told. */
    public static boolean isElevated() {
        // An unset os.name counts as not Windows.
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) return false;
        try {
            // "net session" succeeds only in an elevated process
            Process process = new ProcessBuilder("net", "session")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Exit code 0 comes only from an elevated process. Output is discarded, so the check
            // prints nothing.
            return process.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Bundled files lie beside the packaged .exe when the program runs as one (told the same way
     * as in App.main), else under the working directory.
     */
    public static Path resolveResourcePath(String relative) {
        String currentCmd = ProcessHandle.current().info().command().orElse("");
        String lower = currentCmd.toLowerCase();
        if (lower.endsWith(".exe") && !lower.contains("java.exe")) {
            // For a packaged program in folder D, "exes/Morpho/bin/setup.exe" becomes
            // D\exes\Morpho\bin\setup.exe.
            return Path.of(currentCmd).getParent().resolve(relative);
        }
        return Path.of(relative).toAbsolutePath();
    }

    /** Starts the program elevated in the given folder, waits for it and returns its exit code. */
    public static int runElevated(String exePath, String workingDir) throws IOException, InterruptedException {
        // -Wait holds PowerShell until the tool ends, and exiting with its code makes
        // runPowerShell return the tool's exit code.
        return runPowerShell("$p = Start-Process -FilePath " + quote(exePath)
                + " -WorkingDirectory " + quote(workingDir)
                + " -Verb RunAs -Wait -PassThru; exit $p.ExitCode");
    }

    /**
     * Runs the script elevated with the given folder as its location and returns its exit code. The
     * script goes through a temporary file that is removed afterwards.
     */
    public static int runElevatedScript(String script, String workingDir) throws IOException, InterruptedException {
        Path scriptFile = Files.createTempFile("dormeza-", ".ps1");
        try {
            // An elevated process may start elsewhere, so the script sets its own location first
            Files.writeString(scriptFile, "Set-Location -LiteralPath " + quote(workingDir) + ";\n" + script);
            // Bypass lets the temporary script run whatever the execution policy is.
            String arguments = "-NoProfile -ExecutionPolicy Bypass -File \"" + scriptFile + "\"";
            return runPowerShell("$p = Start-Process -FilePath 'powershell.exe' -ArgumentList " + quote(arguments)
                    + " -WorkingDirectory " + quote(workingDir)
                    + " -Verb RunAs -Wait -PassThru; exit $p.ExitCode");
        } finally {
            // Runs only after the elevated PowerShell has exited (-Wait), so the file is never
            // removed mid-read; it also runs when launching fails.
            Files.deleteIfExists(scriptFile);
        }
    }

    private static int runPowerShell(String command) throws IOException, InterruptedException {
        // inheritIO shows PowerShell's output and errors in this process's console.
        Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-Command", command)
                .inheritIO()
                .start();
        return process.waitFor();
    }

    // A PowerShell single-quoted literal, with single quotes doubled as in App.main
    private static String quote(String value) {
        // For example, O'Brien becomes 'O''Brien'.
        return "'" + value.replace("'", "''") + "'";
    }
}
