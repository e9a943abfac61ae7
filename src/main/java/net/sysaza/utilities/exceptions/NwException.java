package net.sysaza.utilities.exceptions;

import java.util.Arrays;

/**
 * Checked base exception that keeps an error code and its args; the message is
 * "type.key [args]", followed by the cause where displayCausedBy is set.
 */
public class NwException extends Exception {
    private final ErrorCodeBase errorCode;

    public NwException(Throwable cause, boolean displayCausedBy, ErrorCodeBase errorCode, String... args) {
        // Example: type "nwsysgeneratorexception", key "00013" and args {"1"} give
        // "nwsysgeneratorexception.00013 [1]"; no args print "[]".
        super(errorCode.getErrorType() + "." + errorCode.getResourceBundleKey() + " " + Arrays.toString(args)
                + (displayCausedBy && null != cause ? " caused by " + cause : ""), cause);
        this.errorCode = errorCode;
    }

    public ErrorCodeBase getErrorCode() {
        return errorCode;
    }
}
