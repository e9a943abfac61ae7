/*
 * Builds one generated application module and packages its output for upload. build locates the
 * module's .module.ts file and runs NgBuild on it. It records the resulting .js chunk, and any
 * .js.map, in a GeneratedAppInformation. It then copies them, renamed after the module, into a new
 * temporary directory that mirrors the module's path under the project. Whatever the outcome, the
 * generated application directories under src/genapp are deleted afterwards; a single shared
 * instance is used.
 */
package net.sysaza.generator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.io.FileUtils;

public class NgBuilder {
    private static final NgBuilder INSTANCE = new NgBuilder();
    private static final String DOT_JS_MAP = ".js.map";
    private static final String DOT_JS = ".js";

    private NgBuilder() {
    }

    public static NgBuilder getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("squid:S2095")
    Path build(Path parentPath, final Path genPath) throws NwException {
        try (NgBuild ngBuild = new NgBuild()) {
            final GeneratedAppInformation appInformation = setupApplicationForBuilding(genPath);
            final File[] builtFiles = ngBuild.build(parentPath, appInformation.getModuleFile());
            if (null == builtFiles || builtFiles.length == 0) {
                throw new NwSysGeneratorException(NwSysGeneratorException.ErrorCode.NO_FILES_GENERATED);
            }
            updateApplicationInformation(appInformation, builtFiles);
            return packageIntoDirectory(parentPath, genPath, appInformation);
        } catch (NwSysGeneratorException ex) {
            throw ex;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new NwSysGeneratorException(ex, NwSysGeneratorException.ErrorCode.BUILD_FAILED);
        } catch (Exception ex) { //NOSONAR: Wrapped in NwSysGeneratorException
            throw new NwSysGeneratorException(ex, NwSysGeneratorException.ErrorCode.BUILD_FAILED);
        } finally {
            try {
                // Runs on success too, so the generated sources are cleared once the output has
                // been packaged.
                deleteGeneratedApps(parentPath);
            } catch (IOException e) {
                NwServerLogger.error("Failed to delete the contents of the genapp folder", e);
            }
        }
    }

    /**
     * Deletes every subdirectory of src/genapp except one named e2e; plain files there are kept,
     * and a missing genapp directory is left alone.
     */
    private static void deleteGeneratedApps(Path ngAppDir) throws IOException {
        final File genAppDir = ngAppDir.resolve("src/genapp").toFile();
        if (genAppDir.exists()) {
            for (File dir : Objects.requireNonNull(genAppDir.listFiles(file -> file.isDirectory() && !"e2e".equals(file.getName())))) {
                FileUtils.deleteDirectory(dir);
            }
        }
    }

    private static Path packageIntoDirectory(final Path parentPath, final Path genPath, final GeneratedAppInformation appInformation) throws NwException {
        try {
            // Each call gets its own temporary directory inside parentPath; e.g. parentPath /app
            // and genPath /app/src/genapp/+orders give /app/<temp>/src/genapp/+orders.
            final Path tempDir = Files.createTempDirectory(parentPath, null);
            final File subPath = tempDir.resolve(parentPath.relativize(genPath)).toFile();
            // mkdirs returns false when the directories cannot be made, which is reported as
            // FAILED_TO_CREATE_DIRECTORY with the path.
            if (subPath.mkdirs()) {
                copyChunkFileForUpload(appInformation.getBuiltFile(), subPath);
                final File mapFile = appInformation.getBuiltMapFile();
                if (null != mapFile) {
                    copyChunkFileForUpload(mapFile, subPath);
                }
                return subPath.toPath();
            } else {
                throw new NwSysGeneratorException(NwSysGeneratorException.ErrorCode.FAILED_TO_CREATE_DIRECTORY, subPath.toString());
            }
        } catch (IOException ex) {
            throw new NwSysGeneratorException(ex, NwSysGeneratorException.ErrorCode.FAILED_TO_PACKAGE);
        }
    }

    private static void copyChunkFileForUpload(final File sourceFile, final File destinationDirectory) throws IOException {
        final String sourceFileName = sourceFile.getName();
        // Drops the first character of the directory name, the "+" of a name such as "+orders",
        // giving "orders-module-ngfactory".
        final String moduleId = destinationDirectory.getName().substring(1) + "-module-ngfactory";
        String destinationName;
        boolean isSource = false;
        boolean isMap = false;
        // A ".js.map" name does not end with ".js", so the two checks never overlap.
        if (sourceFileName.endsWith(DOT_JS_MAP)) {
            destinationName = moduleId + DOT_JS_MAP;
            isMap = true;
        } else if (sourceFileName.endsWith(DOT_JS)) {
            destinationName = moduleId + DOT_JS;
            isSource = true;
        } else {
            destinationName = sourceFileName;
        }
        // Files that are neither .js nor .js.map are copied under their own name.
        if (isMap || isSource) {
            final File destinationFile = new File(destinationDirectory, destinationName);
            if (isMap) {
                FileUtils.copyFile(sourceFile, destinationFile);
            } else {
                // Rewrite the chunk id in the first two lines to the module id
                final String toReplace = String.format("[%s]", sourceFileName.substring(0, sourceFileName.length() - 3));
                final String replaceWith = String.format("[\"%s\"]", moduleId);
                try (BufferedReader br = new BufferedReader(new FileReader(sourceFile));
                     final PrintWriter pw = new PrintWriter(new FileWriter(destinationFile))) {
                    String line;
                    int i = 0;
                    while ((line = br.readLine()) != null) {
                        if (i < 2) {
                            pw.println(line.replace(toReplace, replaceWith));
                        } else {
                            pw.println(line);
                        }
                        i++;
                    }
                }
            }
        } else {

            FileUtils.copyFileToDirectory(sourceFile, destinationDirectory);
        }
    }

    /**
     * A directory named "+orders" or "orders" must contain orders.module.ts; otherwise
     * NO_APPLICATION_MODULE_FOUND names the path it looked for.
     */
    private static GeneratedAppInformation setupApplicationForBuilding(final Path genPath) throws NwException {
        final String moduleDirectoryName = genPath.getFileName().toString();
        final String moduleBaseName = moduleDirectoryName.startsWith("+")
                ? moduleDirectoryName.substring(1) : moduleDirectoryName;
        final String moduleFileName = moduleBaseName + ".module.ts";
        final Path moduleFilePath = genPath.resolve(moduleFileName);
        final File moduleFile = moduleFilePath.toFile();
        if (moduleFile.exists()) {
            return new GeneratedAppInformation(moduleFilePath);
        } else {
            throw new NwSysGeneratorException(NwSysGeneratorException.ErrorCode.NO_APPLICATION_MODULE_FOUND, moduleFilePath.toString());
        }
    }

    /**
     * Sorts built files by suffix; if several end in .js, the last one in the array is kept, and
     * ".js.map" names never reach the .js branch.
     */
    private static void updateApplicationInformation(final GeneratedAppInformation appInformation, final File[] builtFiles) {
        for (final File file : builtFiles) {
            final String name = file.getName();
            if (name.endsWith(DOT_JS)) {
                appInformation.setBuiltFile(file);
            } else if (name.endsWith(DOT_JS_MAP)) {
                appInformation.setBuiltMapFile(file);
            }
        }
    }
}
