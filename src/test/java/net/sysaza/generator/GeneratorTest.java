/*
 * Each test gets a fresh temp root holding a copy of the scaffold and a Generator bound to that
 * root, and the whole root is deleted afterwards, so tests never share files. The error test runs
 * its steps in order on one root, and later steps rely on files that earlier steps left behind or
 * removed.
 */
package net.sysaza.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.sysaza.generator.NwSysGeneratorException.ErrorCode;

/**
 * Runs Dir.createTemp and the real Generator's generate and compile on a copy of stubs/scaffold-app.
 */
class GeneratorTest {
    private Path root;
    private Generator generator;

    @BeforeEach
    void copyScaffold() throws Exception {
        root = Dir.createTemp();
        FileUtils.copyDirectory(new File("stubs/scaffold-app"), root.toFile());
        generator = new Generator(root, "eu", "acme", "dev");
    }

    @AfterEach
    void deleteRoot() throws IOException {
        // This also removes the packaged output, which compile places under root.
        FileUtils.deleteDirectory(root.toFile());
    }

    @Test
    void createTempMakesANewDirectoryEachCall() throws Exception {
        final Path other = Dir.createTemp();
        // Only root is cleaned up after the test, so the second directory is deleted here while it
        // is still empty.
        Files.delete(other);
        assertNotEquals(root, other);
        assertTrue(Files.isDirectory(root));
        assertTrue(root.getFileName().toString().startsWith("generator"));
        // Both sides go through toRealPath, so a temp directory reached through a symlink still
        // compares equal.
        assertEquals(Path.of(System.getProperty("java.io.tmpdir")).toRealPath(), root.getParent().toRealPath());
    }

    @Test
    void generateThenCompilePackagesTheChunk() throws Exception {
        generator.generate("{\"ApplicationName\": \"Orders\"}");
        final Path genPath = root.resolve("src/genapp/+orders");
        final String module = Files.readString(genPath.resolve("orders.module.ts"));
        assertTrue(module.contains("export class OrdersModule"));
        assertTrue(module.contains("'Tenant', useValue: \"acme\""));
        // Generate writes the JSON to nw-generator/<ApplicationName>.json, as the "../x" case
        // shows, and has removed it by the time it returns.
        assertFalse(Files.exists(root.resolve("nw-generator/Orders.json")));

        final Path packaged = generator.compile(root, genPath);
        // The output mirrors the source layout one directory below root; only the name of that
        // first directory is left unchecked.
        assertEquals(root.resolve(root.relativize(packaged).getName(0)).resolve("src/genapp/+orders"), packaged);
        final String firstLine = Files.readAllLines(packaged.resolve("orders-module-ngfactory.js")).get(0);
        assertTrue(firstLine.contains("[[\"orders-module-ngfactory\"],{"), firstLine);
        // A successful compile consumes the generated sources.
        assertFalse(Files.exists(genPath));
    }

    @Test
    void errorPaths() throws Exception {
        NwSysGeneratorException ex = assertThrows(NwSysGeneratorException.class,
                () -> generator.generate("{\"ApplicationName\": \"../x\"}"));
        // "../x" would put the JSON at root/x.json, outside nw-generator, and the write fails
        // without creating that file.
        assertEquals(ErrorCode.FAILED_TO_WRITE_JSON, ex.getErrorCode());
        assertFalse(Files.exists(root.resolve("x.json")));

        ex = assertThrows(NwSysGeneratorException.class, () -> generator.generate("{}"));
        assertEquals(ErrorCode.PHP_GENERATE_FAILED_NON_ZERO_EXIT_CODE, ex.getErrorCode());
        // The message follows NwException's "type.key [args]" form, with a single arg.
        assertEquals("nwsysgeneratorexception.00013 [1]", ex.getMessage());
        assertTrue(ex.getErrorDetails().contains("No ApplicationName"), ex.getErrorDetails());

        final Path log = root.resolve("php-generate.log");
        Files.delete(log);
        Files.createDirectory(log); // php can't be started with its output sent to a directory
        ex = assertThrows(NwSysGeneratorException.class, () -> generator.generate("{\"ApplicationName\": \"Orders\"}"));
        assertEquals(ErrorCode.PHP_GENERATE_FAILED_EXCEPTION, ex.getErrorCode());
        Files.delete(log);

        Files.writeString(root.resolve("nw-generator/generate.php"), "<?php sleep(60);\n");
        // With the interrupt flag already set, the generator's wait on the sleeping php ends at
        // once with InterruptedException instead of lasting 60 seconds.
        Thread.currentThread().interrupt();
        ex = assertThrows(NwSysGeneratorException.class, () -> generator.generate("{\"ApplicationName\": \"Orders\"}"));
        // Thread.interrupted both tests and clears the flag, so it proves the flag survived the
        // throw and resets it for the steps below.
        assertTrue(Thread.interrupted());
        assertEquals(ErrorCode.PHP_GENERATE_FAILED_EXCEPTION, ex.getErrorCode());
        assertInstanceOf(InterruptedException.class, ex.getCause());
        // Each child gets at most 10 seconds to exit, while the php sleeps for 60, so this passes
        // only if generate ended the process it abandoned.
        for (ProcessHandle php : ProcessHandle.current().children().toList()) {
            php.onExit().get(10, TimeUnit.SECONDS);
        }

        // An empty gen folder holds no module file, so compile fails before building anything.
        final Path genPath = Files.createDirectories(root.resolve("src/genapp/+empty"));
        ex = assertThrows(NwSysGeneratorException.class, () -> generator.compile(root, genPath));
        assertEquals(ErrorCode.NO_APPLICATION_MODULE_FOUND, ex.getErrorCode());

        Files.createDirectories(genPath); // the failed compile emptied src/genapp
        Files.writeString(genPath.resolve("empty.module.ts"), "export class EmptyModule {}\n");
        ex = assertThrows(NwSysGeneratorException.class, () -> generator.compile(root, genPath));
        // A module file with no @NgModule passes the module lookup but fails the build, and the
        // build's output ends up in the error details.
        assertEquals(ErrorCode.NG_BUILD_FAILED_NON_ZERO_EXIT_CODE, ex.getErrorCode());
        assertTrue(ex.getErrorDetails().contains("holds no exported @NgModule class"), ex.getErrorDetails());
    }
}
