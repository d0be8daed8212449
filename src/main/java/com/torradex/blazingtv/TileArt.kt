package com.torradex.blazingtv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/**
 * First-letter tile art: a rounded [Colors.BG_RAISED] square with the label's first letter in
 * [Colors.ACCENT].
 * Bitmaps are cached per (label, size, colors); rebuild the screen after a theme change.
 */
object TileArt {
    /**
     * Colors are baked into each bitmap at render time, so they are part of each entry's key.
     */
    private val cache = HashMap<String, Bitmap>()

    fun forLabel(ctx: Context, label: String, widthPx: Int, heightPx: Int): Drawable {
        // A different size or theme for the same label renders a new bitmap.
        val key = "$label:$widthPx:$heightPx:${Colors.BG_RAISED}:${Colors.ACCENT_SOFT}:${Colors.ACCENT}"
        val bmp = cache.getOrPut(key) { render(ctx, label, widthPx, heightPx) }
        return BitmapDrawable(ctx.resources, bmp)
    }

    private fun render(ctx: Context, label: String, w: Int, h: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // The corner radius is 8 dp in pixels, and the inner well uses half of it.
        val radius = 8f * ctx.resources.displayMetrics.density

        // Rounded tile background.
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Colors.BG_RAISED }
        canvas.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), radius, radius, bg)

        // Accent-soft well behind the letter, then the letter glyph itself.
        val disc = minOf(w, h) * 0.42f
        val cx = w / 2f
        val cy = h / 2f
        val well = RectF(cx - disc / 2, cy - disc / 2, cx + disc / 2, cy + disc / 2)
        canvas.drawRoundRect(well, radius / 2, radius / 2, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Colors.ACCENT_SOFT
        })

        // A blank or whitespace-only label renders "?".
        val letter = label.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Colors.ACCENT
            textSize = disc * 0.55f
            textAlign = Paint.Align.CENTER
        }
        // Center the glyph's baseline-adjusted bounds.
        val fm = glyph.fontMetrics
        // Ascent is negative and descent positive, so subtracting their mean puts the glyph's
        // visual center on cy.
        canvas.drawText(letter, cx, cy - (fm.ascent + fm.descent) / 2f, glyph)

        return bmp
    }
}
