/*
 * Builds the search screen in code: a full-screen FrameLayout holds a fragment container and a
 * toggle pinned to the top-right corner. The toggle writes its checked state into the SearchFrag
 * instance created here, and a fragment transaction places that fragment in the container.
 */
package com.torradex.blazingtv

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ToggleButton
import androidx.fragment.app.FragmentActivity

/**
 * Full-screen search surface. Hosts [SearchFrag] and exposes the AI Search toggle.
 */
class SearchActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Telemetry.log("screen_view", mapOf("screen" to "search"))
        val root = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(root)
        // The generated id is what the replace call targets, so the container must carry an id.
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        root.addView(container, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val frag = SearchFrag()
        // Added after the container, so FrameLayout draws it above the fragment's views.
        val toggle = ToggleButton(this).apply {
            textOn = "AI Search: ON"
            textOff = "AI Search: OFF"
            isChecked = false
            textSize = 14f
            setTextColor(Colors.TEXT_PRIMARY)
            isFocusable = true
            isFocusableInTouchMode = true
            setOnCheckedChangeListener { _, checked ->
                frag.aiSearchEnabled = checked
            }
        }
        root.addView(toggle, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END).apply {
                // Converts 24dp to pixels; at density 2.0 this gives 48 px.
                topMargin = (24 * resources.displayMetrics.density).toInt()
                rightMargin = (24 * resources.displayMetrics.density).toInt()
            })

        // Runs on every onCreate, including recreations.
        supportFragmentManager.beginTransaction().replace(container.id, frag).commit()
    }
}
