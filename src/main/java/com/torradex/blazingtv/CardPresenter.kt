/*
 * Binds AddonClient.Meta items to Leanback ImageCardView cards. onCreateViewHolder builds each
 * card once: it rounds the corners, styles the text and hooks CardFocus so the info area changes
 * colour with focus. onBindViewHolder first clears the overlays left by recycled views. It then
 * takes one of three paths: a loading placeholder, a "state" info card, or a normal card that may
 * get a watch-progress bar, an IMDb badge and a poster or generated tile. onUnbindViewHolder drops
 * overlays and the image, and imdbBadgeText feeds both the badge and the accessibility text.
 */
package com.torradex.blazingtv

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter

import java.util.Locale

class CardPresenter : Presenter() {

    companion object {
        // Overlay and screen-reader IMDb labels use the same text.
        internal fun imdbBadgeText(raw: String?): String? {
            // Trims the value, strips a "/10" suffix and accepts only finite values in (0, 10].
            // For example, "8/10" becomes 8.0, while "0", "11" and "N/A" all give null, so no
            // badge is drawn.
            val rating = raw?.trim()?.removeSuffix("/10")?.toDoubleOrNull()
                ?.takeIf { it.isFinite() && it > 0.0 && it <= 10.0 }
            // Locale.US keeps a dot as the decimal separator whatever the device locale is, so 8.0
            // renders as "IMDb 8.0".
            return rating?.let { "IMDb %.1f".format(Locale.US, it) }
        }
        /**
         * These dimensions are passed to setMainImageDimensions and reused as the overlay drawable
         * bounds and the TileArt size, giving a 2:3 poster shape.
         */
        const val CARD_W = 288
        const val CARD_H = 432
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setInfoAreaBackgroundColor(Colors.BG_RAISED)
            setMainImageDimensions(CARD_W, CARD_H)
            mainImageView.setBackgroundColor(Colors.BG_RAISED)
            clipToOutline = true
            // The outline is recomputed from the view's current size on each query, so a 16dp
            // corner radius applies at any density; clipToOutline then clips content to it.
            outlineProvider = object : android.view.ViewOutlineProvider() {
                override fun getOutline(view: android.view.View, outline: android.graphics.Outline) {
                    val radius = 16f * view.resources.displayMetrics.density
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            // The safe call means the styling is skipped rather than crashing if the Leanback
            // layout lacks this id.
            findViewById<TextView>(androidx.leanback.R.id.title_text)?.apply {
                textSize = 16f
                setTextColor(Colors.TEXT_PRIMARY)
                typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
                maxLines = 2
            }
            findViewById<TextView>(androidx.leanback.R.id.content_text)?.apply {
                textSize = 14f
                setTextColor(Colors.TEXT_SECONDARY)
                typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL)
                maxLines = 1
            }
        }
        // CardFocus gives the card the shared lift and accent foreground ring (API 23+);
        // the info-area background additionally follows the focus state.
        CardFocus.apply(cardView) { focused ->
            cardView.setInfoAreaBackgroundColor(if (focused) Colors.ACCENT_SOFT else Colors.BG_RAISED)
        }
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(vh: ViewHolder, item: Any) {
        val meta = item as AddonClient.Meta
        val card = vh.view as ImageCardView
        // Both loading placeholders and "state" cards count as loading here, which makes them
        // non-focusable and dims them to 0.72.
        val loading = meta.id.startsWith(HomeFragment.LOADING_ID_PREFIX) || meta.type == "state"
        // Recycled cards may still carry an IMDb badge or a watch-progress bar overlay;
        // clear them before configuring this cell so stale decorations cannot follow a view.
        card.mainImageView.overlay.clear()
        card.mainImageView.visibility = android.view.View.VISIBLE
        // Focusability and alpha are reset on every bind because a recycled view may carry the
        // values of its previous item.
        card.isFocusable = !loading
        card.alpha = if (loading) 0.72f else 1f
        // Loading cells get blank texts and a flat colour, then return before any badge, progress
        // bar or image load.
        if (meta.id.startsWith(HomeFragment.LOADING_ID_PREFIX)) {
            card.titleText = ""; card.contentText = ""
            card.setMainImage(android.graphics.drawable.ColorDrawable(Colors.BG_RAISED))
            return
        }
        card.titleText = meta.name

        // State placeholder: render as a generic info card.
        if (meta.type == "state") {
            card.contentText = meta.description ?: ""
            // Null parts are skipped, so a state card with no description is announced by its name
            // alone.
            card.contentDescription = listOfNotNull(meta.name, meta.description).joinToString(". ")
            card.setMainImage(TileArt.forLabel(card.context, "Info", CARD_W, CARD_H))
            return
        }

        var year = meta.releaseInfo
        if (year != null && year.endsWith("% watched")) {
            // Parses a value like "45% watched" to 45; an unparsable prefix gives 0, which draws
            // an empty track.
            val pct = year.substringBefore('%').toIntOrNull() ?: 0
            val progressDrawable = object : Drawable() {
                private val p = Paint().apply {
                    color = Colors.ACCENT
                    style = Paint.Style.FILL
                }
                private val bg = Paint().apply {
                    color = Color.argb(180, 0, 0, 0)
                    style = Paint.Style.FILL
                }
                override fun draw(canvas: Canvas) {
                    val b = bounds
                    val dp = card.context.resources.displayMetrics.density
                    // The track is 12dp tall along the bottom edge, and its fill width is pct/100
                    // of the bounds width. For example, 45% of 288 gives 129.6.
                    val h = 12 * dp
                    val bottomY = b.bottom - h
                    // Background track
                    canvas.drawRect(b.left.toFloat(), bottomY, b.right.toFloat(), b.bottom.toFloat(), bg)
                    // Fill progress track
                    val w = (pct / 100f) * b.width()
                    canvas.drawRect(b.left.toFloat(), bottomY, b.left + w, b.bottom.toFloat(), p)
                }
                override fun setAlpha(alpha: Int) {}
                override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {}
                override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
            }
            progressDrawable.bounds = Rect(0, 0, CARD_W, CARD_H)
            card.mainImageView.overlay.add(progressDrawable)
            // The progress text is shortened to its first word, so "45% watched" becomes "45%".
            year = year.substringBefore(' ')
        } else {
            // Any other release info keeps its first four characters, so "2019–2021" shows as
            // "2019".
            year = year?.take(4)
        }

        // Locker tiles show their own description; hollow entries get a no-details note.
        val text = when {
            meta.type == "locker" -> meta.description ?: ""
            meta.hollow == true -> "No details available"
            else -> year ?: ""
        }
        card.contentText = text
        // Hollow entries are dimmed further, overriding the 1f alpha set above.
        if (meta.hollow == true) card.alpha = 0.55f
        val rating = imdbBadgeText(meta.imdbRating)
        // Blank text is left out of the spoken label. For example, "Name. 2019. IMDb 8.0".
        card.contentDescription = listOfNotNull(meta.name, text.takeIf { it.isNotBlank() }, rating)
            .joinToString(". ")
        if (rating != null) {
            card.mainImageView.overlay.add(RatingBadgeDrawable(card.mainImageView, rating).apply {
                bounds = Rect(0, 0, CARD_W, CARD_H)
            })
        }
        // Kodi art is shown whole (FIT_CENTER); addon posters are cropped to fill the card.
        card.mainImageView.scaleType = if (meta.type == "kodi") ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP

        if (meta.poster != null) {
            ImageLoader.into(meta.poster, card.mainImageView, R.drawable.card_placeholder, {
                // Fall back to the local generated tile if the poster cannot be loaded,
                // instead of leaving a grey placeholder.
                card.setMainImage(TileArt.forLabel(card.context, meta.name, CARD_W, CARD_H))
            })
        } else {
            // No poster: synthesize one from the title so the card shows art instead of a grey tile.
            card.setMainImage(TileArt.forLabel(card.context, meta.name, CARD_W, CARD_H))
        }
    }

    override fun onUnbindViewHolder(vh: ViewHolder) {
        // Clearing here means a view waiting in the recycler pool holds no stale decorations or
        // image.
        val card = vh.view as ImageCardView
        card.mainImageView.overlay.clear()
        card.setMainImage(null)
    }

    /**
     * Draws a yellow rounded label, sized to its text, anchored to the top-right corner of its
     * bounds.
     */
    private class RatingBadgeDrawable(view: ImageView, private val label: String) : Drawable() {
        private val density = view.resources.displayMetrics.density
        private val background = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(245, 197, 24) }
        private val foreground = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(20, 20, 20)
            // scaledDensity makes the badge text follow the user's font-size setting, while the
            // spacing scales only with density.
            textSize = 12f * view.resources.displayMetrics.scaledDensity
            typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD)
        }
        private val margin = 8f * density
        private val paddingX = 7f * density
        private val paddingY = 4f * density

        override fun draw(canvas: Canvas) {
            val metrics = foreground.fontMetrics
            // The height runs from ascent to descent plus padding on both sides. Because ascent is
            // negative, the baseline at top + paddingY - ascent places the glyphs just inside the
            // top padding.
            val height = metrics.descent - metrics.ascent + paddingY * 2f
            val width = foreground.measureText(label) + paddingX * 2f
            // The badge is anchored from the right, so a longer label grows leftward and keeps the
            // 8dp margin.
            val right = bounds.right - margin
            val top = bounds.top + margin
            val left = right - width
            canvas.drawRoundRect(left, top, right, top + height, 4f * density, 4f * density, background)
            canvas.drawText(label, left + paddingX, top + paddingY - metrics.ascent, foreground)
        }

        /**
         * Alpha and colour filter are forwarded to both paints, then the drawable invalidates
         * itself so the view redraws.
         */
        override fun setAlpha(alpha: Int) { background.alpha = alpha; foreground.alpha = alpha; invalidateSelf() }
        override fun setColorFilter(colorFilter: ColorFilter?) {
            background.colorFilter = colorFilter; foreground.colorFilter = colorFilter; invalidateSelf()
        }
        @Suppress("OVERRIDE_DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
