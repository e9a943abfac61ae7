/*
 * Produces a generated application in two stages. generate adds a PHP block to the application
 * JSON carrying zone, lifecycle, tenant and the genapp source path. It then writes the JSON under
 * nw-generator and runs generate.php on it. compile then hands the generated module directory to
 * the shared NgBuilder, which builds and packages it. The zone, tenant, lifecycle and root
 * directory given at construction are reused by every call.
 */
package net.sysaza.generator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class Generator {
    private final String zone;
    private final String tenant;
    private final String lifecycle;
    private final Path rootDir;

    public Generator(Path rootDir, String zone, String tenant, String lifecycle) {
        this.zone = zone;
        this.tenant = tenant;
        this.lifecycle = lifecycle;
        this.rootDir = rootDir;
    }

    /**
     * Tries /bin, /usr/local/bin and /usr/bin in that order and returns the first php that exists;
     * otherwise the bare name "php" is left for the operating system to resolve.
     */
    private static Path findExecutable() {
        for (String dir : new String[]{"/bin", "/usr/local/bin", "/usr/bin"}) {
            Path path = Path.of(dir, "php");
            if (path.toFile().exists()) return path;
        }
        return Path.of("php");
    }

    /**
     * Returns an empty string when the log cannot be read, so the caller can still build its
     * exception.
     */
    private static String getBuildOutput(File outputFile) {
        try {
            return Files.readString(outputFile.toPath());
        } catch (IOException ex) {
            NwServerLogger.error("Failed to read the php generate output file", ex);
        }
        return "";
    }

    public void generate(final String appJson) throws NwException {
        final Document appDoc = Document.parse(appJson);
        final Document php = new Document();
        php.put("Zone", zone);
        php.put("Lifecycle", lifecycle);
        php.put("Tenant", tenant);
        // Tells generate.php where to write, e.g. rootDir /work gives /work/src/genapp.
        php.put("Path", rootDir.resolve("src").resolve("genapp").toString());
        appDoc.put("PHP", php);
        final Path generatorDir = rootDir.resolve("nw-generator");
        final Path jsonPath = generatorDir.resolve(appDoc.getString("ApplicationName") + ".json");
        // Rejects names that leave nw-generator once normalised: ApplicationName "../x" resolves
        // to rootDir/x.json, which is outside, so nothing is written.
        if (!jsonPath.toAbsolutePath().normalize().startsWith(generatorDir.toAbsolutePath().normalize())) {
            throw new NwSysGeneratorException(NwSysGeneratorException.ErrorCode.FAILED_TO_WRITE_JSON, String.valueOf(jsonPath.getFileName()));
        }
        final File jsonFile = jsonPath.toFile();
        try (final FileWriter fw = new FileWriter(jsonFile)) {
            fw.write(appDoc.toJson());
            fw.flush();
        } catch (Exception ex) {
            NwServerLogger.error(() -> "Failed to write JSON out in generation", ex);
            throw new NwSysGeneratorException(NwSysGeneratorException.ErrorCode.FAILED_TO_WRITE_JSON, jsonFile.getName());
        }
        // generate.php writes stdout and stderr here, and the log text is read back as error
        // details when the run fails.
        final File outputFile = rootDir.resolve("php-generate.log").toFile();
        List<String> command = new ArrayList<>(8);
        command.add(findExecutable().toString());
        command.add("generate.php");
        command.add(jsonFile.getName());
        Process buildProcess = null;
        try {
            NwServerLogger.trace(() -> "Executing generate.php");
            final ProcessBuilder builder = new ProcessBuilder();
            // The child process gets a fixed PATH, so tools it calls are looked up in these system
            // directories.
            builder.environment().put("PATH", "/usr/local/bin:/usr/bin:/bin:/usr/sbin:/sbin");
            // Runs inside nw-generator, where the JSON was written, so the bare file name passed
            // as the argument resolves.
            buildProcess = builder.command(command)
                    .redirectErrorStream(true)
                    .redirectOutput(outputFile)
                    .directory(rootDir.resolve("nw-generator").toFile())
                    .start();
            final int exitCode = buildProcess.waitFor();
            NwServerLogger.trace(() -> "PHP generate process has exited with code " + exitCode);
            // On success the JSON is removed; on a non-zero exit it is left in place beside the
            // log.
            if (exitCode == 0) {
                Files.delete(jsonFile.toPath());
                return;
            }
            throw new NwSysGeneratorException(getBuildOutput(outputFile), NwSysGeneratorException.ErrorCode.PHP_GENERATE_FAILED_NON_ZERO_EXIT_CODE, Integer.toString(exitCode));
        } catch (IOException ex) {
            throw new NwSysGeneratorException(ex, true, getBuildOutput(outputFile), NwSysGeneratorException.ErrorCode.PHP_GENERATE_FAILED_EXCEPTION);
        } catch (InterruptedException ex) {
            // Stops generate.php, which would otherwise go on writing the log after this throws.
            buildProcess.destroy();
            Thread.currentThread().interrupt();
            throw new NwSysGeneratorException(ex, NwSysGeneratorException.ErrorCode.PHP_GENERATE_FAILED_EXCEPTION, ex.toString());
        }
    }


    /**
     * parentPath is the project directory the build runs in and genPath the generated module
     * directory beneath it; the returned path is the packaged output directory.
     */
    public Path compile(Path parentPath, Path genPath) throws NwException {
        Path result = NgBuilder.getInstance().build(parentPath, genPath);
        if (null == result) {
            NwServerLogger.trace(() -> "Build failure.");
        } else {
            NwServerLogger.trace(() -> "Build success.");
        }
        return result;
    }
}
