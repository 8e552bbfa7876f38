/*
 * Small stand-in for the SmartRefreshLayout v1 library (com.scwang.smartrefresh.layout), written
 * from this app's calls. It is not the library's code; only what the app uses is here.
 */
package com.scwang.smartrefresh.layout.constant;

/**
 * How a header or footer moves relative to the content while it is shown.
 * Translate: it slides in together with the content. Scale: like Translate (this stand-in does
 * not stretch it). FixedBehind: it stays at the edge and the content slides away from it.
 * FixedFront: it stays at the edge, drawn over the content, and the content does not move.
 * MatchLayout: treated like FixedFront.
 */
public enum SpinnerStyle {
    Translate,
    Scale,
    FixedBehind,
    FixedFront,
    MatchLayout
}
