/*
 * Generate must run before compile, because compile is pointed at the src/genapp/+name folder that
 * generate fills. Any NwSysGeneratorException from either step ends the run with status 1 after
 * its message and details are printed. Other exceptions, such as a missing args[0] or an
 * unreadable file, pass out of main unchanged.
 */
package net.sysaza.generator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

/**
 * Does the caller's part: makes a root holding the scaffold application, generates the
 * application JSON given as the first argument, compiles it and prints the packaged files.
 */
public class GeneratorExample {
    public static void main(String[] args) throws Exception {
        final String appJson = Files.readString(Path.of(args[0]));
        final Path root = Dir.createTemp();
        FileUtils.copyDirectory(new File("stubs/scaffold-app"), root.toFile());
        final Generator generator = new Generator(root, "eu", "acme", "dev");
        try {
            generator.generate(appJson);
            // Lower-casing the name finds the generated folder; for example "Orders" gives
            // src/genapp/+orders. Generate already rejects JSON with no ApplicationName, so
            // getString is not null here.
            final String name = Document.parse(appJson).getString("ApplicationName").toLowerCase();
            final Path packaged = generator.compile(root, root.resolve("src/genapp/+" + name));
            System.out.println(packaged);
            try (Stream<Path> files = Files.list(packaged)) {
                // Casting the method reference to Iterable lets a for-each loop walk the stream,
                // and the try-with-resources closes it afterwards.
                for (Path file : (Iterable<Path>) files::iterator) {
                    System.out.println(file.getFileName() + ": " + firstLine(file));
                }
            }
        } catch (NwSysGeneratorException ex) {
            System.out.println(ex.getMessage());
            // The error details carry text that the message lacks, such as the php script's own
            // complaint.
            System.out.println(ex.getErrorDetails());
            System.exit(1);
        }
    }

    private static String firstLine(Path file) throws IOException {
        try (Stream<String> lines = Files.lines(file)) {
            // An empty file prints as an empty string.
            return lines.findFirst().orElse("");
        }
    }
}
