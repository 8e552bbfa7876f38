package app.work.constraints;

import androidx.work.impl.model.WorkSpec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import androidx.work.impl.constraints.trackers.ConstraintTracker;
import androidx.work.impl.constraints.ConstraintListener;

/**
 * A base class that reports whether or not constraints are met.
 *
 */
public abstract class ConstraintController<T> implements ConstraintListener<T> {

    /**
     * Ids from the last updateWorkSpecs call whose WorkSpec has this constraint. While it is empty
     * the controller is not registered with the tracker and no callback is made.
     */
    public final List<String> matchingWorkSpecIds = new ArrayList<>();

    public ConstraintListener callback;

    /**
     * Stays null until the tracker first reports. Null counts as not met in notifyCallback, but
     * matchesWorkSpec returns false for it.
     */
    public T currentValue;

    /**
     * Interface for listeners.
     *
     */
    public interface ConstraintListener {
        /**
         * Called when constraints are met.
         *
         * @param workSpecIds The list of {@link WorkSpec} Ids which have been met.
         */
        void onConstraintMet(@NonNull List<String> workSpecIds);

        /**
         * Called when constraints are not met.
         *
         * @param workSpecIds The list of {@link WorkSpec} Ids which have not been met.
         */
        void onConstraintNotMet(@NonNull List<String> workSpecIds);
    }

    // A reference to the tracker so that we can remove this object from the tracker if necessary.
    public ConstraintTracker<T> tracker;

    /**
     * The tracker is kept so updateWorkSpecs and reset can register and unregister this
     * controller.
     */
    public ConstraintController(ConstraintTracker<T> tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onConstraintChanged(@Nullable T newValue) {
        // The value is stored before notifying, so matchesWorkSpec and a later setCallback see the
        // same value.
        currentValue = newValue;
        notifyCallback(callback, currentValue);
    }

    /**
     * @param workSpec The {@link WorkSpec} to inspect.
     * @return True if this {@link WorkSpec} has this constraint.
     */
    public abstract boolean hasConstraint(@NonNull WorkSpec workSpec);

    /**
     * @param value The value to inspect.
     * @return True if the value fails this constraint.
     */
    public abstract boolean isConstrained(@NonNull T value);

    /**
     * @param workSpecId Id of the {@link WorkSpec}
     * @return true if the current value fails this constraint for the given
     * {@link WorkSpec}
     */
    public boolean matchesWorkSpec(@NonNull String workSpecId) {
        // True only if a value has arrived, that value fails the constraint, and the id is
        // currently tracked.
        return currentValue != null && isConstrained(currentValue) && matchingWorkSpecIds
                .contains(workSpecId);
    }

    /**
     * Replaces the tracked {@link WorkSpec} ids with those of the given
     * {@link WorkSpec}s that have this constraint.
     *
     * @param workSpecs List of {@link WorkSpec}s.
     */
    public void updateWorkSpecs(@NonNull Iterable<WorkSpec> workSpecs) {
        // Clearing first makes the call a replacement, not an addition. Ids are not de-duplicated,
        // so a repeated WorkSpec appears twice.
        matchingWorkSpecIds.clear();
        for (WorkSpec workSpec : workSpecs) {
            if (hasConstraint(workSpec)) {
                matchingWorkSpecIds.add(workSpec.id);
            }
        }
        // Tracker registration follows whether any ids are tracked. An empty input unregisters
        // this controller.
        if (matchingWorkSpecIds.isEmpty()) {
            tracker.removeListener(this);
        } else {
            tracker.addListener(this);
        }
        // Notify any listeners about the initial state of constraints.
        notifyCallback(callback, currentValue);
    }

    /**
     * We no longer care about the matched {@link WorkSpec}s.
     */
    public void reset() {
        // Only unregisters if something was tracked. The callback and currentValue are kept.
        if (!matchingWorkSpecIds.isEmpty()) {
            matchingWorkSpecIds.clear();
            tracker.removeListener(this);
        }
    }

    /**
     * Sets the call back.
     *
     * @param callback A {@link ConstraintListener}
     */
    public void setCallback(@Nullable ConstraintListener callback) {
        // Setting the same listener again does not notify it twice. A new listener gets the
        // current state at once. Null just clears it.
        if (this.callback != callback) {
            this.callback = callback;
            notifyCallback(this.callback, currentValue);
        }
    }

    /**
     * The listener receives this controller's own list, not a copy, so its contents change on
     * later updateWorkSpecs or reset calls.
     */
    public final void notifyCallback(@Nullable ConstraintListener callback, @Nullable T value) {
        // Stays silent when nothing is tracked or no one is listening.
        if (matchingWorkSpecIds.isEmpty() || callback == null) {
            return;
        }
        if (value == null || isConstrained(value)) {
            callback.onConstraintNotMet(matchingWorkSpecIds);
        } else {
            callback.onConstraintMet(matchingWorkSpecIds);
        }
    }
}
