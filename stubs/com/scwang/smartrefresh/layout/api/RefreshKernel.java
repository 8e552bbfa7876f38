/*
 * Small stand-in for the SmartRefreshLayout v1 library (com.scwang.smartrefresh.layout), written
 * from this app's calls. It is not the library's code; only what the app uses is here.
 */
package com.scwang.smartrefresh.layout.api;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.constant.RefreshState;

/** Handed to a header / footer in onInitialized: its way back to the layout that hosts it. */
public interface RefreshKernel {

    @NonNull
    RefreshLayout getRefreshLayout();

    /** Moves the layout to the given state (for example None to close it). */
    @NonNull
    RefreshKernel setState(@NonNull RefreshState state);
}
