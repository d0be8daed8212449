package com.torradex.blazingtv

import android.content.Context
import android.widget.HorizontalScrollView

/**
 * A HorizontalScrollView that reports its scroll position and lets a
 * peer drive it to a matching position without echoing an event back.
 */
internal class GuideHorizontalScrollView(context: Context) : HorizontalScrollView(context) {

    /** Called whenever this scroller's horizontal offset changes, except during [scrollToSynced]. */
    var onScrollX: ((x: Int) -> Unit)? = null

    /**
     * scrollTo calls onScrollChanged synchronously, so setting this flag around that call
     * suppresses the callback for it alone.
     */
    private var syncing = false

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (!syncing) onScrollX?.invoke(l)
    }

    /**
     * Drives this scroller to [x] without firing [onScrollX] (so syncing
     * a whole row to another doesn't ping-pong). Returns early if
     * already at that position.
     */
    fun scrollToSynced(x: Int) {
        // No scroll would happen, so the flag is not touched.
        if (scrollX == x) return
        syncing = true
        scrollTo(x, 0)
        syncing = false
    }
}
