package app.util;

import java.io.IOException;
import java.io.Serializable;

/**
 * Special IOException that carries a payload
 */
public class PayloadIOException extends ChainedIOException {

	private static final long serialVersionUID = -6994123481142850163L;

	public final Serializable payload;

	/**
	 * @param cause wrapped exception
	 * @param payload payload carried along with the cause
	 */
	public PayloadIOException(IOException cause, Serializable payload)  {
		// The message is copied from the wrapped exception, so the cause must not be null.
		super(cause.getMessage(), cause);
		this.payload = payload;
	}

	/**
	 * @param t throwable to check
	 * @param payload expected payload
	 * @return true if t is a {@link PayloadIOException} carrying an equal, non-null payload
	 */
	public static boolean matchesPayload(final Throwable t, final Object payload) {
		// A null payload never matches, not even an exception whose own payload is null.
		return (payload != null) &&
				(t instanceof PayloadIOException) &&
				(payload.equals(((PayloadIOException)t).payload));
	}

	/**
	 * Throws the wrapped cause if t carries the given payload
	 * @param t throwable to check
	 * @param payload expected payload
	 */
	public static void rethrowIfPayload(final Throwable t, final Object payload) throws IOException {
		if (matchesPayload(t, payload)) {
			// The wrapped IOException is thrown, not this exception, so callers see the original
			// failure.
			throw ((PayloadIOException)t).getCause();
		}
	}

	@Override
	public synchronized IOException getCause() {
		// The cast holds because the only constructor passes an IOException as the cause.
		return (IOException)super.getCause();
	}

	/**
	 * @return payload of this exception
	 */
	public Serializable getPayload() {
		return payload;
	}

}
