package com.torradex.blazingtv

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.view.View

// Shared TV focus treatment for cards.
//
// The focused card keeps its exact footprint and only gets (a) a translationZ lift that
// brings it in front of its neighbours and (b) an accent ring. The ring is an InsetDrawable
// foreground on API 23+, so it draws above the card's image/text, inset so it hugs the card
// edge. Below API 23 (no View foregrounds) unfocused cards are slightly dimmed instead.
//
// Call once on a focusable card right after it is created. The optional callback, e.g.
//   CardFocus.apply(card) { focused -> title.setTextColor(...) }
// fires on every focus change and once immediately with the current focus state.

object CardFocus {
    // Values are density-independent points, converted with dp().
    private const val RADIUS_DP = 13
    private const val STROKE_DP = 4
    private const val INSET_DP = 3
    private const val LIFT_DP = 6

    fun apply(card: View, extra: ((Boolean) -> Unit)? = null) {
        // Cancel any in-flight animation and reset the scale, since cards may be reused.
        card.animate().cancel()
        card.scaleX = 1f
        card.scaleY = 1f
        // Sync the callback right away: the listener only fires on focus change.
        extra?.invoke(card.hasFocus())
        card.setOnFocusChangeListener { v, hasFocus ->
            v.animate().cancel()
            v.scaleX = 1f
            v.scaleY = 1f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Each focus gain builds a new ring, and blur removes the foreground completely.
                v.foreground = if (hasFocus) ring(v) else null
            } else {
                v.alpha = if (hasFocus) 1f else 0.88f
            }
            // The lift is 6 dp when focused and returns to 0 on blur, so only the focused card
            // sits in front of its neighbours.
            v.translationZ = if (hasFocus) LIFT_DP.dp(v).toFloat() else 0f
            extra?.invoke(hasFocus)
        }
    }

    /**
     * The 3 dp inset pulls the 4 dp stroke in from the view bounds so it draws on the card edge.
     */
    private fun ring(v: View): Drawable = InsetDrawable(
        GradientDrawable().apply {
            cornerRadius = RADIUS_DP.dp(v).toFloat()
            // The fill is transparent so that only the stroke covers the card's image and text.
            setColor(Color.TRANSPARENT)
            setStroke(STROKE_DP.dp(v), Colors.ACCENT)
        },
        INSET_DP.dp(v)
    )

    /**
     * Truncates toward zero, e.g. 3 dp at density 1.5 gives 4 px, not 4.5.
     */
    private fun Int.dp(v: View): Int = (this * v.resources.displayMetrics.density).toInt()
}
