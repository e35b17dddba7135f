package com.galvabex.hotsocks.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spreads the items of a row that cannot scroll over its whole width: the free width is shared out equally as
 * space on both sides of each item, so every item shows.
 */
class CustomItemDecoration(val context: Context) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.adapter?.itemCount ?: return
        // Offsets are asked before the item is measured, so it is measured here at its own size.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val free = parent.width - parent.paddingLeft - parent.paddingRight - view.measuredWidth * count
        val side = (free / (2 * count)).coerceAtLeast(0)
        outRect.set(side, 0, side, 0)
    }
}
