/*
 * Small stand-in for the SmartRefreshLayout v1 library (com.scwang.smartrefresh.layout), written
 * from this app's calls. It is not the library's code; only what the app uses is here.
 */
package com.scwang.smartrefresh.layout.listener;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/** Called when the layout enters the refreshing state (pulled down and released, or autoRefresh). */
public interface OnRefreshListener {
    void onRefresh(@NonNull RefreshLayout refreshLayout);
}
