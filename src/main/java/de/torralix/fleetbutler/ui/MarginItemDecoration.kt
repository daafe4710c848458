package de.torralix.fleetbutler.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Space between the items of a list or grid: [spanCount] items per row, [orientation] as in
 * RecyclerView (0 = horizontal). No space before the first item.
 */
class MarginItemDecoration(private val spacePx: Int, private val spanCount: Int, private val orientation: Int) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position < spanCount) {
            return
        }
        if (orientation == RecyclerView.HORIZONTAL) {
            outRect.left = spacePx
        } else {
            outRect.top = spacePx
        }
    }
}
