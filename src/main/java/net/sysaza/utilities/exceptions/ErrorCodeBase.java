package net.sysaza.utilities.exceptions;

/**
 * An error code: its type and resource bundle key name the message, and it carries a log severity.
 */
public interface ErrorCodeBase {
    String getResourceBundleKey();

    ErrorLogSeverity getErrorLogSeverity();

    /**
     * Comes first in NwException's message, followed by a dot and the resource bundle key.
     */
    String getErrorType();
}
