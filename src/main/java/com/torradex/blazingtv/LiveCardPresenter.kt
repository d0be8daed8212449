package com.torradex.blazingtv

import android.graphics.Color
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter

/**
 * Live TV channel cards.
 * Shows the channel name and the current NOW title (or the category) below.
 */
internal class LiveCardPresenter : Presenter() {

    private companion object {
        const val CARD_W = 340
        const val CARD_H = 190
        // Pale plate laid behind a logo loaded with FIT_CENTER.
        val LOGO_PLATE = Color.parseColor("#E8E9ED")
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cv = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setInfoAreaBackgroundColor(Colors.BG_RAISED)
            setMainImageDimensions(CARD_W, CARD_H)
            findViewById<TextView>(androidx.leanback.R.id.title_text)?.apply {
                textSize = 16f
                setTextColor(Colors.TEXT_PRIMARY)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                maxLines = 2
            }
            findViewById<TextView>(androidx.leanback.R.id.content_text)?.apply {
                textSize = 14f
                setTextColor(Colors.TEXT_SECONDARY)
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                maxLines = 1
            }
        }
        UiKit.applyCardFocus(cv)
        return ViewHolder(cv)
    }

    override fun onBindViewHolder(vh: ViewHolder, item: Any) {
        // The cast holds because onCreateViewHolder only ever builds ImageCardView holders.
        val cv = vh.view as ImageCardView
        // The loading placeholder is made inert (dimmed, not focusable).
        cv.isFocusable = item !== LoadingEntry
        cv.alpha = if (item === LoadingEntry) 0.72f else 1f
        // A recycled logo card drops its plate, padding and fit scaling; a logo sets them again.
        cv.mainImageView.setBackgroundColor(Color.TRANSPARENT)
        cv.mainImageView.setPadding(0, 0, 0, 0)
        cv.mainImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        when (item) {
            is ChannelItem -> {
                cv.titleText = item.channel.name
                // Live NOW: prefix with a LIVE dot so it reads as on-air; otherwise
                // show the category, capitalized.
                cv.contentText = when {
                    // A NOW title wins over the category; with neither, the text is set to empty
                    // so a recycled card drops its old line.
                    item.nowTitle != null -> "●  " + item.nowTitle
                    item.channel.group != null ->
                        item.channel.group.replaceFirstChar { it.uppercase() }
                    else -> ""
                }
                // Logo: FIT_CENTER on a PALE NEUTRAL plate, without stretching.
                if (item.channel.logo != null) {
                    // Scale type, padding and plate are reset on each bind because onApplied may
                    // have switched a recycled card to CENTER_CROP with no padding.
                    cv.mainImageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    // 14dp on each side; at density 2.0 that is 28px, with dpPx truncating any
                    // fraction.
                    cv.mainImageView.setPadding(dpPx(cv, 14), dpPx(cv, 14), dpPx(cv, 14), dpPx(cv, 14))
                    cv.mainImageView.setBackgroundColor(LOGO_PLATE)
                    ImageLoader.into(
                        item.channel.logo,
                        cv.mainImageView,
                        R.drawable.card_placeholder,
                        // A logo that has its own background does not need the
                        // plate: it is removed and the logo fills the frame.
                        onApplied = { bmp ->
                            if (ImageLoader.hasOwnBackground(bmp)) {
                                cv.mainImageView.setBackgroundColor(Color.TRANSPARENT)
                                cv.mainImageView.setPadding(0, 0, 0, 0)
                                cv.mainImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                            }
                        },
                    )
                } else {
                    // No logo at all -> the channel's own thumbnail.
                    cv.mainImageView.setBackgroundColor(Color.TRANSPARENT)
                    // Clears the 14dp logo padding a recycled card may still carry.
                    cv.mainImageView.setPadding(0, 0, 0, 0)
                    // Art is generated at the card's own 340x190 size so it fills the main image
                    // frame.
                    cv.mainImage = TileArt.forLabel(cv.context, item.channel.name, CARD_W, CARD_H)
                }
            }
            GuideEntry -> {
                cv.titleText = "Guide"
                cv.contentText = "Full channel guide"
                cv.mainImage = TileArt.forLabel(cv.context, "Guide", CARD_W, CARD_H)
            }
            RetryEntry -> {
                cv.titleText = "Try again"
                cv.contentText = "Live TV is not ready"
                cv.mainImage = TileArt.forLabel(cv.context, "Retry", CARD_W, CARD_H)
            }
            LoadingEntry -> {
                cv.titleText = "Loading channels…"
                cv.contentText = ""
                cv.mainImage = TileArt.forLabel(cv.context, "Live", CARD_W, CARD_H)
            }
        }
    }

    /**
     * Drops the image reference so an unbound card does not keep its bitmap.
     */
    override fun onUnbindViewHolder(vh: ViewHolder) {
        (vh.view as ImageCardView).mainImage = null
    }
}
