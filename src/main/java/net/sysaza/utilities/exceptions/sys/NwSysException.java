/*
 * Subclass whose three constructors all delegate to NwException, filling in defaults for the
 * arguments left out.
 */
package net.sysaza.utilities.exceptions.sys;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.NwException;

/**
 * System-side NwException; the cause may be null.
 */
public class NwSysException extends NwException {
    public NwSysException(ErrorCodeBase errorCode, String... args) {
        this(null, false, errorCode, args);
    }

    public NwSysException(Throwable cause, ErrorCodeBase errorCode, String... args) {
        // The cause is kept for getCause but left out of the message, because displayCausedBy is
        // false.
        this(cause, false, errorCode, args);
    }

    public NwSysException(Throwable cause, boolean displayCausedBy, ErrorCodeBase errorCode, String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
