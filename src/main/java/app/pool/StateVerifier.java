package app.pool;

import androidx.annotation.NonNull;

/**
 * A helper class to verify the state of an object.
 *
 */
public abstract class StateVerifier {

    /**
     * Constant false. newInstance never returns DebugStateVerifier.
     */
    public static final boolean DEBUG_ENABLED = false;

    /** Returns a new {@link StateVerifier} that tracks the recycled state with a flag. */
    @NonNull
    public static StateVerifier newInstance() {
        return new DefaultStateVerifier();
    }


    /** Sets the object's state to recycled or not recycled. */
    public abstract void setRecycled(boolean isRecycled);

    /**
     * Throws an {@link IllegalStateException} if the instance is currently marked as recycled and
     * {@code setRecycled(false)} has not been called since this instance was recycled.
     */
    public abstract void throwIfRecycled();

    /** An implementation of StateVerifier that keeps only a recycled flag. */
    public static class DefaultStateVerifier extends StateVerifier {
        /**
         * Volatile so a release on one thread is seen by throwIfRecycled on another.
         */
        public volatile boolean isReleased;

        @Override
        public void setRecycled(boolean isRecycled) {
            isReleased = isRecycled;
        }

        @Override
        public void throwIfRecycled() {
            if (isReleased) {
                throw new IllegalStateException("Already released");
            }
        }
    }

    public static class DebugStateVerifier extends StateVerifier {
        /**
         * A non-null value means released. It holds an exception built at release time, so a later
         * failure shows where the release happened.
         */
        public volatile RuntimeException recycledAtStackTraceException;

        @Override
        @SuppressWarnings("ThrowableInstanceNeverThrown")
        public void setRecycled(boolean isRecycled) {
            if (isRecycled) {
                // Built here to capture the releasing call stack, at the cost of one exception
                // object per release.
                recycledAtStackTraceException = new RuntimeException("Released");
            } else {
                recycledAtStackTraceException = null;
            }
        }

        @Override
        public void throwIfRecycled() {
            if (recycledAtStackTraceException != null) {
                // Chains the release-time exception as the cause, so both stacks appear in the
                // report.
                throw new IllegalStateException("Already released", recycledAtStackTraceException);
            }
        }
    }

    public StateVerifier() {}
}
