/*
 * Gates WorkSpecs that need storage that is not low on the storage-not-low tracker's Boolean.
 * requiresStorageNotLow selects them and false marks them unmet. Until a value is reported,
 * ConstraintController also reports them unmet.
 */
package app.work.constraints;

import android.content.Context;

import androidx.work.impl.model.WorkSpec;

import androidx.annotation.NonNull;

import app.executor.AppExecutors;

import androidx.work.impl.constraints.trackers.Trackers;

public class StorageNotLowController extends ConstraintController<Boolean> {

    public StorageNotLowController(@NonNull Context context, @NonNull AppExecutors taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getStorageNotLowTracker());
    }

    @Override
    public boolean hasConstraint(@NonNull WorkSpec workSpec) {
        return workSpec.constraints.requiresStorageNotLow();
    }

    @Override
    public boolean isConstrained(@NonNull Boolean value) {
        return !value;
    }
}
