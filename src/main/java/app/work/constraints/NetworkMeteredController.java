/*
 * Applies the METERED network requirement. hasConstraint collects the WorkSpecs that ask for it,
 * and each NetworkState change from the shared tracker is judged by isConstrained. They pass only
 * on a network that is both connected and metered.
 */
package app.work.constraints;

import android.content.Context;

import androidx.work.impl.model.WorkSpec;

import androidx.annotation.NonNull;

import app.executor.AppExecutors;

import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.constraints.NetworkState;

import androidx.work.Logger;
import androidx.work.NetworkType;

/**
 * A {@link ConstraintController} for {@link WorkSpec}s that require a
 * metered network.
 *
 */

public class NetworkMeteredController extends ConstraintController<NetworkState> {

    public static final String TAG = Logger.tagWithPrefix("NetworkMeteredCtrlr");

    public NetworkMeteredController(Context context, AppExecutors taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    public boolean hasConstraint(@NonNull WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override
    public boolean isConstrained(@NonNull NetworkState state) {
        // A connected but unmetered network still blocks: with isConnected true and isMetered
        // false, !true || !false gives true.
        return !state.isConnected() || !state.isMetered();
    }
}
