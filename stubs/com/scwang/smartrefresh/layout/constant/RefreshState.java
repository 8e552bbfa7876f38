/*
 * Small stand-in for the SmartRefreshLayout v1 library (com.scwang.smartrefresh.layout), written
 * from this app's calls. It is not the library's code; only what the app uses is here.
 */
package com.scwang.smartrefresh.layout.constant;

/** The states a SmartRefreshLayout passes through while pulling, refreshing and loading more. */
public enum RefreshState {
    None,
    PullDownToRefresh,
    PullUpToLoad,
    PullDownCanceled,
    PullUpCanceled,
    ReleaseToRefresh,
    ReleaseToLoad,
    RefreshReleased,
    LoadReleased,
    Refreshing,
    Loading,
    RefreshFinish,
    LoadFinish;

    /** True for the states that belong to the header (pull down / refresh). */
    public boolean isHeader() {
        switch (this) {
            case PullDownToRefresh: case PullDownCanceled: case ReleaseToRefresh:
            case RefreshReleased: case Refreshing: case RefreshFinish:
                return true;
            default:
                return false;
        }
    }

    /** True for the states that belong to the footer (pull up / load more). */
    public boolean isFooter() {
        switch (this) {
            case PullUpToLoad: case PullUpCanceled: case ReleaseToLoad:
            case LoadReleased: case Loading: case LoadFinish:
                return true;
            default:
                return false;
        }
    }
}
