/*
 * Checks WorkSpecs that need a battery that is not low against the battery-not-low tracker's
 * Boolean. False marks them unmet and true met, and while no value has arrived,
 * ConstraintController.notifyCallback also reports them unmet.
 */
package app.work.constraints;

import android.content.Context;

import androidx.work.impl.model.WorkSpec;

import androidx.annotation.NonNull;

import app.executor.AppExecutors;

import androidx.work.impl.constraints.trackers.Trackers;

public class BatteryNotLowController extends ConstraintController<Boolean> {

    public BatteryNotLowController(Context context, AppExecutors taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getBatteryNotLowTracker());
    }

    @Override
    public boolean hasConstraint(@NonNull WorkSpec workSpec) {
        return workSpec.constraints.requiresBatteryNotLow();
    }

    @Override
    public boolean isConstrained(@NonNull Boolean value) {
        return !value;
    }
}
