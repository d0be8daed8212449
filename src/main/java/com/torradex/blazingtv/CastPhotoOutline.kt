package com.torradex.blazingtv

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Clips cast photos to an oval filling the view. */
class CastPhotoOutline : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // Uses the view's current bounds, so a non-square view gets an ellipse.
        outline.setOval(0, 0, view.width, view.height)
    }
}
