/*
 * Runs an external Python build script in a project directory and picks out the numbered
 * JavaScript chunk files that belong to the requested lazy modules. build stores the running
 * process and its log file in fields. close, run through try-with-resources, can then stop a
 * process left running after an interrupt and delete the log. The result holds the files in
 * dist/scaffold-app whose first module marker line names one of the modules.
 */
package net.sysaza.generator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

public class NgBuild implements AutoCloseable {
    /**
     * Set while the script runs and cleared once it exits, so close only destroys a process that
     * is still running.
     */
    private Process buildProcess;
    private File outputFile;

    @Override
    public void close() throws Exception {
        if (null != buildProcess) {
            NwServerLogger.debug(() -> "Quitting the 'ng build' process");
            buildProcess.destroy();
            buildProcess = null;
        }
        if (null != outputFile) {
            Files.deleteIfExists(outputFile.toPath());
        }
    }

    /**
     * Each lazy module path must lie under directory, since it is passed relative to it. A
     * non-zero exit or an I/O failure throws a generator exception carrying the log text. An
     * interrupted wait propagates with the process still recorded, so close can destroy it.
     */
    public File[] build(final Path directory, final Path... lazyModules) throws NwException, InterruptedException {
        NwServerLogger.trace(() -> "Starting 'ng build'");
        final File directoryFile = directory.toFile();
        outputFile = new File(directoryFile, "ng-build.log");
        try {
            // Removes a log left by an earlier run so failure details come from this run alone.
            Files.deleteIfExists(outputFile.toPath());
        } catch (IOException ex) {
            throw new NwSysGeneratorException(ex, NwSysGeneratorException.ErrorCode.FAILED_TO_DELETE_LOG_FILE);
        }
        List<String> command = new ArrayList<>(8);
        command.add(findExecutable().toString());
        command.add("generate-application.py");
        command.add("--aot");
        // All modules form a single argument joined by spaces; e.g.
        // /app/src/genapp/+orders/orders.module.ts under /app becomes
        // "src/genapp/+orders/orders.module.ts".
        command.add(Arrays.stream(lazyModules)
                .map(modulePath -> directory.relativize(modulePath).toString())
                .collect(Collectors.joining(" ")));
        try {
            NwServerLogger.trace(() -> "Executing generate-application.py");
            final ProcessBuilder builder = new ProcessBuilder();
            builder.environment().put("PATH", "/usr/local/bin:/usr/bin:/bin:/usr/sbin:/sbin");
            buildProcess = builder.command(command).redirectErrorStream(true).redirectOutput(outputFile).directory(directoryFile).start();
            final int exitCode = buildProcess.waitFor();
            NwServerLogger.trace(() -> "generate-application.py process has exited with code " + exitCode);
            buildProcess = null;
            if (exitCode == 0) {
                final Path outputDirectory = directory.resolve("dist/scaffold-app");
                final List<String> lazyModuleBaseNames = Arrays.stream(lazyModules)
                        .map(NgBuild::getModuleFileBaseName)
                        .collect(Collectors.toList());
                final List<File> files = new ArrayList<>();
                // listFiles returns null if the output directory is missing, which requireNonNull
                // turns into a NullPointerException.
                for (File file : Objects.requireNonNull(outputDirectory.toFile().listFiles())) {
                    if (isLazyModuleChunkFile(lazyModuleBaseNames, file)) {
                        files.add(file);
                    }
                }
                return files.toArray(new File[files.size()]);
            } else {
                throw new NwSysGeneratorException(getBuildOutput(outputFile), NwSysGeneratorException.ErrorCode.NG_BUILD_FAILED_NON_ZERO_EXIT_CODE, Integer.toString(exitCode));
            }
        } catch (IOException ex) {
            throw new NwSysGeneratorException(ex, true, getBuildOutput(outputFile), NwSysGeneratorException.ErrorCode.NG_BUILD_FAILED_EXCEPTION);
        }
    }

    private static String getBuildOutput(File outputFile) {
        try {
            return Files.readString(outputFile.toPath());
        } catch (IOException ex) {
            NwServerLogger.error("Failed to read the ng build output file", ex);
        }
        return "";
    }

    @SuppressWarnings("squid:S2095")
    private static boolean isLazyModuleChunkFile(final List<String> lazyModuleBaseNames, final File file) throws IOException {
        boolean match = false;
        final String filename = file.getName();
        if (filename.matches("^\\d+\\.js")) {
            try (final BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                // Skip ahead to the first module marker line
                while ((line = br.readLine()) != null && !line.startsWith("/***/")) {
                }
                if (null != line) {
                    for (String baseName : lazyModuleBaseNames) {
                        if (line.contains(baseName)) {
                            match = true;
                            break;
                        }
                    }
                }
            }
        }
        return match;
    }

    /**
     * Strips the last extension, lowercases, and removes ".module": "Orders.module.ts" becomes
     * "orders.module" and then "orders".
     */
    private static String getModuleFileBaseName(Path path) {
        final String filename = path.toFile().getName();
        final int sep = filename.lastIndexOf('.');
        final String basename = sep > 0 ? filename.substring(0, sep) : filename;
        return basename.toLowerCase().replace(".module", "");
    }

    /**
     * Returns the first python3 found in /bin, /usr/local/bin or /usr/bin, else the bare name for
     * the operating system to resolve.
     */
    private static Path findExecutable() {
        for (String dir : new String[]{"/bin", "/usr/local/bin", "/usr/bin"}) {
            Path path = Path.of(dir, "python3");
            if (path.toFile().exists()) return path;
        }
        return Path.of("python3");
    }
}
