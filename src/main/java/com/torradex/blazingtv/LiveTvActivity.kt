package com.torradex.blazingtv

import android.view.View

private const val LIVE_COUNTRY = "US"

// Converts dp to pixels using the view's display density.
internal fun dpPx(v: View, dp: Int): Int = (dp * v.resources.displayMetrics.density).toInt()
