package net.sysaza.utilities;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging facade over java.util.logging; trace maps to FINEST, debug to FINE and error to
 * SEVERE.
 */
public final class NwServerLogger {
    private static final Logger LOGGER = Logger.getLogger("net.sysaza");

    private NwServerLogger() {
    }

    public static void error(String message, Throwable thrown) {
        LOGGER.log(Level.SEVERE, message, thrown);
    }

    public static void error(Supplier<String> message, Throwable thrown) {
        // The Supplier overload takes the throwable before the message, and the message is only
        // built when SEVERE is loggable.
        LOGGER.log(Level.SEVERE, thrown, message);
    }

    public static void debug(Supplier<String> message) {
        // The supplier runs only when FINE is enabled, so costly messages cost nothing otherwise.
        LOGGER.fine(message);
    }

    public static void trace(Supplier<String> message) {
        LOGGER.finest(message);
    }
}
