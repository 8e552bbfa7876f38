package app.util;

import java.io.IOException;

/**
 * IOException that keeps the exception it was raised for as its cause.
 */
public class ChainedIOException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message detail message
	 * @param cause exception this one wraps
	 */
	public ChainedIOException(String message, Throwable cause) {
		super(message, cause);
	}

}
