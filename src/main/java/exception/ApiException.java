package exception;

import androidx.annotation.Nullable;

/**
 * A failed API call, as every request callback receives it.
 *
 * <p>{@link #getCode()} is the code the failure is known by: the envelope's code for a
 * non-success {@code BaseResult} (for example "1100"), the HTTP status for an HTTP error
 * ("422"), or "businessCode:httpStatus" when an HTTP error body carries its own different code
 * ("1003:422"). Failures that never reached the server use the negative codes below.
 *
 * <p>{@link #getErrorType()} is the backend's error type (its business code unless the body
 * names one), {@link #getErrorMsg()} and {@link #getServerMessage()} are the server's own text
 * (null when the server sent none), and {@link #getErrorMessage()} / {@link #getMessage()} are
 * the text to show: the server's text when present, otherwise a description of the failure.
 */
public class ApiException extends Exception {

    /** Failure with no better classification. */
    public static final String CODE_UNKNOWN = "-1";
    /** The host could not be reached (no network, DNS or connect failure). */
    public static final String CODE_NETWORK = "-2";
    /** The request timed out. */
    public static final String CODE_TIMEOUT = "-3";
    /** The response could not be parsed. */
    public static final String CODE_PARSE = "-4";
    /** TLS handshake or certificate failure. */
    public static final String CODE_SSL = "-5";

    private final String code;
    @Nullable
    private final String errorType;
    @Nullable
    private final String serverMessage;

    public ApiException(String code, String message) {
        this(code, null, null, message, null);
    }

    public ApiException(String code, @Nullable String errorType, @Nullable String serverMessage,
                        String displayMessage, @Nullable Throwable cause) {
        super(displayMessage, cause);
        this.code = code == null ? CODE_UNKNOWN : code;
        this.errorType = errorType;
        this.serverMessage = serverMessage;
    }

    /** The code the failure is known by, never null. */
    public String getCode() {
        return code;
    }

    /** The backend's error type, such as "1100" (phone binding required); null for local failures. */
    @Nullable
    public String getErrorType() {
        return errorType;
    }

    /** The server's own message, or null when it sent none. */
    @Nullable
    public String getErrorMsg() {
        return serverMessage;
    }

    /** The server's own message, or null when it sent none. */
    @Nullable
    public String getServerMessage() {
        return serverMessage;
    }

    /** The text to show the user: the server's message when present, otherwise a description. */
    public String getErrorMessage() {
        return getMessage();
    }

    @Override
    public String toString() {
        return "ApiException{code=" + code + ", errorType=" + errorType + ", message=" + getMessage() + "}";
    }
}
