/*
 * Small stand-in for the SmartRefreshLayout v1 library (com.scwang.smartrefresh.layout), written
 * from this app's calls. It is not the library's code; only what the app uses is here.
 */
package com.scwang.smartrefresh.layout.api;

/** A view shown below the content while pulling up and loading more. */
public interface RefreshFooter extends RefreshInternal {

    /**
     * The layout tells the footer whether all data has been loaded, so it can show a "no more
     * data" look. Returns true if the footer shows that state.
     */
    boolean setNoMoreData(boolean noMoreData);
}
