package app.work.constraints;

import android.content.Context;

import model.WorkSpec;

import annotations.NonNull;

import app.executor.AppExecutors;

import trackers.Trackers;
import tracking.NetworkState;

import work.Logger;
import work.NetworkType;

public class NetworkNotRoamingController extends ConstraintController<NetworkState> {

    public static final String TAG = Logger.tagWithPrefix("NetworkNotRoamingCtrlr");

    public NetworkNotRoamingController(Context context, AppExecutors taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    public boolean hasConstraint(@NonNull WorkSpec workSpec) {
        // Only work whose required network type is exactly NOT_ROAMING is tracked here.
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    @Override
    public boolean isConstrained(@NonNull NetworkState state) {
        // The network must be connected and not roaming. Disconnected or roaming fails it.
        return !state.isConnected() || !state.isNotRoaming();
    }
}
