package com.torradex.blazingtv

import android.view.ViewGroup

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.RowPresenter

// Focused cards are lifted and ringed by CardFocus. Without disabling clipping, that
// highlight gets clipped by the row's HorizontalGridView bounds. Walk up a few levels of
// the view tree and disable clipping so the focused card can overflow freely.
class CardRowPresenter : ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false) {

    override fun initializeRowViewHolder(holder: RowPresenter.ViewHolder) {
        super.initializeRowViewHolder(holder)
        // ZOOM_FACTOR_NONE means the row adds no scale of its own. The lift and ring come only
        // from CardFocus.
        val gridView = (holder as ListRowPresenter.ViewHolder).gridView
        gridView.clipChildren = false
        gridView.clipToPadding = false
        var parent = gridView.parent
        var depth = 0
        // Stops after three ancestors or at the first parent that is not a ViewGroup.
        while (parent is ViewGroup && depth < 3) {
            parent.clipChildren = false
            parent.clipToPadding = false
            parent = parent.parent
            depth++
        }
    }
}
