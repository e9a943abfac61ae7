package net.sysaza.utilities.exceptions;

/**
 * Severity at which an error code is logged.
 */
public enum ErrorLogSeverity {
    /**
     * The only constant, so every error code carries INFO severity.
     */
    INFO
}
