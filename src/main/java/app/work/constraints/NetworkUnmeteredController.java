/*
 * Decides whether WorkSpecs that need an unmetered network may run. It tests the shared
 * NetworkState for a connection that is not metered.
 */
package app.work.constraints;

import android.content.Context;
import android.os.Build;

import androidx.work.impl.model.WorkSpec;

import androidx.annotation.NonNull;

import app.executor.AppExecutors;

import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.constraints.NetworkState;

import androidx.work.NetworkType;

/**
 * A {@link ConstraintController} for detecting if a {@link WorkSpec} is running on a
 * non-metered network.
 *
 */
public class NetworkUnmeteredController extends ConstraintController<NetworkState> {

    public NetworkUnmeteredController(@NonNull Context context, @NonNull AppExecutors taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    public boolean hasConstraint(@NonNull WorkSpec workSpec) {
        // TEMPORARILY_UNMETERED is counted only from API 30 (Build.VERSION_CODES.R); on older
        // devices this controller does not track such WorkSpecs.
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.UNMETERED || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && workSpec.constraints.getRequiredNetworkType() == NetworkType.TEMPORARILY_UNMETERED);
    }

    @Override
    public boolean isConstrained(@NonNull NetworkState state) {
        // A connected network with isMetered false is the only state that passes; being
        // disconnected or on a metered network both return true.
        return !state.isConnected() || state.isMetered();
    }
}
