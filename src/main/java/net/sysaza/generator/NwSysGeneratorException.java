/*
 * Exception for generator and build failures, identified by an ErrorCode and optional message
 * arguments. It can carry a cause and an errorDetails string, which the build steps fill with the
 * captured script log. Each constructor chains to one of three superclass constructors. The enum
 * supplies the resource-bundle key, default severity and error type the base class needs.
 */
package net.sysaza.generator;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysGeneratorException extends NwSysException {
    /**
     * Severity used by every code whose own severity is null.
     */
    protected final static ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;
    private final String errorDetails;

    /**
     * No cause and no details; errorDetails stays null.
     */
    public NwSysGeneratorException(ErrorCode errorCode, @Nullable String... args) {
        this((String)null, errorCode, args);
    }

    public NwSysGeneratorException(String errorDetails, ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
        this.errorDetails = errorDetails;
    }

    public NwSysGeneratorException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        this(cause, null, errorCode, args);
    }

    public NwSysGeneratorException(@NonNull Throwable cause, String errorDetails,  ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
        this.errorDetails = errorDetails;
    }

    /**
     * displayCausedBy is passed through to the superclass; the build steps set it to true for I/O
     * failures.
     */
    public NwSysGeneratorException(@NonNull Throwable cause, boolean displayCausedBy, String errorDetails,  ErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
        this.errorDetails = errorDetails;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public enum ErrorCode implements ErrorCodeBase {
        NO_FILES_GENERATED(0),
        BUILD_FAILED(1),
        FAILED_TO_CREATE_DIRECTORY(2),
        FAILED_TO_PACKAGE(3),
        NO_APPLICATION_MODULE_FOUND(4),
        FAILED_TO_DELETE_LOG_FILE(5),
        NG_BUILD_FAILED_NON_ZERO_EXIT_CODE(6),
        NG_BUILD_FAILED_EXCEPTION(7),
        FAILED_CREATE_TMP_DIR(8),
        NULL_APP_NAME_PARAMETER(9),
        DETAIL_APP_MISSING(10),
        SNIPPETS_NULL(11),
        FAILED_TO_WRITE_JSON(12),
        PHP_GENERATE_FAILED_NON_ZERO_EXIT_CODE(13),
        PHP_GENERATE_FAILED_EXCEPTION(14);

        private int value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(int value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            // Zero-pads the numeric value to five digits, e.g. FAILED_TO_WRITE_JSON (12) gives
            // "00012".
            return String.format("%05d", value);
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? NwSysGeneratorException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // The constant's declaring class is ErrorCode and that class's declaring class is
            // NwSysGeneratorException, so every code reports "nwsysgeneratorexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

}
