/*
 * Holds back WorkSpecs whose required network type is NOT_ROAMING until the shared network-state
 * tracker reports a connected network that is not roaming. ConstraintController turns each state
 * change into a met or not-met callback.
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

public class NetworkNotRoamingController extends ConstraintController<NetworkState> {

    public static final String TAG = Logger.tagWithPrefix("NetworkNotRoamingCtrlr");

    public NetworkNotRoamingController(Context context, AppExecutors taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    public boolean hasConstraint(@NonNull WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    @Override
    public boolean isConstrained(@NonNull NetworkState state) {
        // Disconnection and roaming each block on their own. Connected while roaming gives !true
        // || !false = true, so the work stays constrained.
        return !state.isConnected() || !state.isNotRoaming();
    }
}
