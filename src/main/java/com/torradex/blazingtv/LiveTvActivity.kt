package com.torradex.blazingtv

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity

internal const val LIVE_COUNTRY = "US"

// Converts dp to pixels using the view's display density.
internal fun dpPx(v: View, dp: Int): Int = (dp * v.resources.displayMetrics.density).toInt()

/** Live TV: hosts [LiveTvFragment]. */
class LiveTvActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, LiveTvFragment()).commit()
        }
    }
}
