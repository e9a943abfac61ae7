/*
 * Creates a fresh temporary directory for generator work, logging and wrapping any I/O failure in
 * a generator exception.
 */
package net.sysaza.generator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

public class Dir {
    private Dir() {
    }

    public static Path createTemp() throws NwException {
        try {
            return Files.createTempDirectory("generator");
        } catch (IOException ioe) {
            NwServerLogger.error("Failed to make directory", ioe);
            // The caught IOException stays attached as the cause, with FAILED_CREATE_TMP_DIR as
            // the code.
            throw new NwSysGeneratorException(ioe, NwSysGeneratorException.ErrorCode.FAILED_CREATE_TMP_DIR);
        }
    }
}
