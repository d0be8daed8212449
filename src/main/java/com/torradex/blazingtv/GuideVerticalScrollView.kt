package com.torradex.blazingtv

import android.content.Context
import android.widget.ScrollView

/**
 * A ScrollView that reports vertical scrolls through [onScrollY] and can be
 * moved programmatically via [scrollToSynced] without reporting that move.
 */
internal class GuideVerticalScrollView(context: Context) : ScrollView(context) {
    var onScrollY: ((Int) -> Unit)? = null
    private var syncing = false

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (!syncing) onScrollY?.invoke(t)
    }

    /** Scrolls to [y] without firing [onScrollY]. */
    fun scrollToSynced(y: Int) {
        if (scrollY == y) return   // already there: no change, no callback
        // scrollTo reaches onScrollChanged synchronously, so the flag, set only during this call,
        // silences just this move's callback.
        syncing = true
        scrollTo(0, y)
        syncing = false
    }
}
