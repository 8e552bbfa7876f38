/*
 * Span lookup that gives every grid position one span.
 */
package cn.zentetra.vod.ui.play

import androidx.recyclerview.widget.GridLayoutManager

class SingleSpanLookup : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int) = 1
}
