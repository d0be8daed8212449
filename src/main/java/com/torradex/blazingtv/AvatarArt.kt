/*
 * Draws square profile avatars: a rounded vertical gradient chosen from the profile id, a centred
 * glyph, and an optional KIDS pill in the bottom-right corner. forProfile picks the glyph, then
 * looks up or renders a bitmap under a key built from id, glyph, kids flag and pixel size. Each
 * call wraps the shared cached bitmap in a new BitmapDrawable. The cache lives in this object and
 * nothing here removes its entries.
 */
package com.torradex.blazingtv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

// Letter-on-gradient profile avatars (tile gradient + initials + optional KIDS pill), cached per key.
object AvatarArt {
    private val cache = HashMap<String, Bitmap>()

    // Six gradients (top to bottom), picked by the hash slot of the profile id.
    private val PALETTE: List<Pair<Int, Int>> = listOf(
        0xFFE23744.toInt() to 0xFF8E1F3A.toInt(),
        0xFF2F6FED.toInt() to 0xFF16307A.toInt(),
        0xFF16A085.toInt() to 0xFF0B5F4C.toInt(),
        0xFF8E44AD.toInt() to 0xFF4A1D63.toInt(),
        0xFFF5A524.toInt() to 0xFF9A5F05.toInt(),
        0xFFEC4899.toInt() to 0xFF831D4F.toInt()
    )

    /**
     * The hash is read as an unsigned 32-bit value so the remainder is never negative. For
     * example, a hash of -1 becomes 4294967295, and 4294967295 % 6 gives slot 3.
     */
    internal fun paletteSlot(id: String): Int = (id.hashCode().toLong().and(0xffffffffL) % PALETTE.size).toInt()

    internal val paletteSize: Int get() = PALETTE.size

    fun forProfile(ctx: Context, id: String, name: String, avatar: String?, isKids: Boolean, sizePx: Int): Drawable {
        val glyph = glyphFor(name, avatar)
        // Changing a profile's name, its avatar, its kids flag or the requested size produces a
        // new key, so a fresh bitmap is rendered.
        val key = "$id:$glyph:$isKids:$sizePx"
        val bitmap = cache[key] ?: render(ctx, id, glyph, isKids, sizePx).also { cache[key] = it }
        return BitmapDrawable(ctx.resources, bitmap)
    }

    // A short avatar made only of non-ASCII characters (e.g. an emoji) passes through; anything
    // else falls back to the initials of the first two words of the name.
    internal fun glyphFor(name: String, avatar: String?): String {
        val picked = avatar?.trim().orEmpty()
        // Length is counted in UTF-16 units, so at most four units pass, for example one or two
        // emoji.
        if (picked.isNotEmpty() && picked.length <= 4 && picked.all { it.code >= 0x80 }) return picked
        val words = name.trim().split(Regex("\\s+")).filter { it.isNotBlank() }.take(2)
        // Words with no letter or digit add nothing, so "mary jane watson" gives "MJ", while a
        // blank name or "--" gives "?".
        return words.mapNotNull { w ->
            w.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()
        }.joinToString("").ifBlank { "?" }
    }

    private fun render(ctx: Context, id: String, glyph: String, isKids: Boolean, size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val density = ctx.resources.displayMetrics.density
        // The corner radius is a fixed 18dp whatever the tile size.
        val radius = 18f * density
        val (top, bottom) = PALETTE[paletteSlot(id)]
        val s = size.toFloat()

        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, 0f, s, top, bottom, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(RectF(0f, 0f, s, s), radius, radius, bg)

        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            // 0.42 for up to two characters, 0.34 for longer strings.
            textSize = s * (if (glyph.length > 2) 0.34f else 0.42f)
        }
        val bounds = Rect()
        text.getTextBounds(glyph, 0, glyph.length, bounds)
        // The baseline is moved down by half the measured glyph height so the glyph sits roughly
        // at the vertical centre.
        canvas.drawText(glyph, s / 2f, s / 2f + bounds.height() / 2f, text)

        if (isKids) drawKidsPill(canvas, size, density)
        return bitmap
    }

    /**
     * At density 2 with a 300px tile, the pill is 108x44px spanning (172,236) to (280,280), 20px
     * in from the right and bottom edges.
     */
    private fun drawKidsPill(canvas: Canvas, size: Int, density: Float) {
        val padding = 10f * density
        val height = 22f * density
        val width = 54f * density
        val right = size - padding
        val bottom = size - padding
        val rr = RectF(right - width, bottom - height, right, bottom)
        val chip = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(235, 255, 255, 255) }
        // A radius of half the height makes both ends fully round.
        val radius = height / 2f
        canvas.drawRoundRect(rr, radius, radius, chip)

        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(255, 20, 20, 22)
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            textSize = 12f * density
        }
        // The 5.5dp drop from centreY puts the baseline of the 12dp label near the pill's vertical
        // middle.
        canvas.drawText("KIDS", rr.centerX(), rr.centerY() + 5.5f * density, label)
    }
}
