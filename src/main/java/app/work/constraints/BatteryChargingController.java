/*
 * Gates work on the battery-charging tracker's Boolean. hasConstraint selects WorkSpecs with
 * requiresCharging, and isConstrained treats false as unmet. ConstraintController therefore
 * reports unmet while the device is not charging, and also before any value arrives.
 */
package app.work.constraints;

import android.content.Context;

import androidx.work.impl.model.WorkSpec;

import androidx.annotation.NonNull;

import app.executor.AppExecutors;

import androidx.work.impl.constraints.trackers.Trackers;

/**
 * A {@link ConstraintController} for batteryCharging.
 */
public class BatteryChargingController extends ConstraintController<Boolean> {

    public BatteryChargingController(Context context, AppExecutors taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getBatteryChargingTracker());
    }

    @Override
    public boolean hasConstraint(@NonNull WorkSpec workSpec) {
        return workSpec.constraints.requiresCharging();
    }

    @Override
    public boolean isConstrained(@NonNull Boolean value) {
        return !value;
    }
}
