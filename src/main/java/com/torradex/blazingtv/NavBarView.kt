package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The top nav bar: every top-level destination as a focusable text chip.
 *
 * Fit-to-panel: the chips start at 15sp text with 14dp horizontal padding; while the
 * row is wider than the screen (minus side margins), the padding steps down to 6dp,
 * then the text steps down 0.5sp at a time to 12sp.
 *
 * "Anime" and "YouTube" are not [Dest]s: Anime opens [BrowseActivity] with the anime
 * browse type, YouTube opens [KodiBrowseActivity] on the YouTube plugin.
 */
class NavBarView(context: Context) : LinearLayout(context) {

    enum class Dest(val label: String) {
        MOVIES("Movies"),
        SHOWS("TV Shows"),
        ROADMAPS("Roadmaps"),
        LIVE("Live TV"),
        READING("Reading"),
        LIBRARY("Library"),
        GAMES("Games"),
        ADDONS("Add-ons"),
        SEARCH("Search"),
        SETTINGS("Settings"),
        HOME("Home"),
    }

    companion object {
        private const val TEXT_SP_MAX = 15f
        private const val TEXT_SP_MIN = 12f
        private const val CHIP_PAD_H_MAX = 14
        private const val CHIP_PAD_H_MIN = 6
        private const val CHIP_PAD_V = 8
        private const val CHIP_GAP = 3 // dp
        private const val BAR_PAD_H = 10 // dp left/right bar padding
        private const val BAR_PAD_V = 5 // dp top/bottom bar padding
        const val HEIGHT_DP = 44

        const val ANIME_LABEL = "Anime"
        const val ANIME_TYPE = "anime"
        const val YOUTUBE_LABEL = "YouTube"
        private const val YOUTUBE_ADDON = "plugin.video.youtube"

        /** The anime chip's activation payload: the browse screen with the anime browse type. */
        fun animeIntent(ctx: Context): Intent = Intent(ctx, BrowseActivity::class.java)
            .putExtra("browseType", ANIME_TYPE)

        /** The YouTube chip's activation payload: the Kodi browser rooted at the YouTube plugin. */
        fun youTubeIntent(ctx: Context): Intent =
            KodiBrowseActivity.intent(ctx, YOUTUBE_ADDON, YOUTUBE_LABEL)
    }

    /** A nav chip's label and its action. */
    private class Entry(val label: String, val open: () -> Unit)

    var onPick: ((Dest) -> Unit)? = null

    private val chips = LinkedHashMap<String, TextView>()
    /**
     * Movies is marked until setCurrent is called.
     */
    private var currentLabel = Dest.MOVIES.label

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(BAR_PAD_H), dp(BAR_PAD_V), dp(BAR_PAD_H), dp(BAR_PAD_V))
        background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            setColor(Color.argb(236, 20, 20, 22))
            setStroke(dp(1), Color.argb(26, 255, 255, 255))
        }
        // The bar itself takes no focus, so D-pad focus goes straight to the chips.
        isFocusable = false
    }

    /** The fixed chip order; Library and Reading only appear when [showReadingAndLibrary]. */
    private fun entries(showReadingAndLibrary: Boolean): List<Entry> {
        // This list's order is the on-screen order. A hidden entry becomes null through takeIf and
        // is removed by filterNotNull.
        return listOf(
            Entry("Movies") { onPick?.invoke(Dest.MOVIES) },
            Entry("Search") { onPick?.invoke(Dest.SEARCH) },
            Entry("Library") { onPick?.invoke(Dest.LIBRARY) }.takeIf { showReadingAndLibrary },
            Entry("TV Shows") { onPick?.invoke(Dest.SHOWS) },
            Entry(ANIME_LABEL) { context.startActivity(animeIntent(context)) },
            Entry("Roadmaps") { onPick?.invoke(Dest.ROADMAPS) },
            Entry("Live TV") { onPick?.invoke(Dest.LIVE) },
            Entry(YOUTUBE_LABEL) { context.startActivity(youTubeIntent(context)) },
            Entry("Reading") { onPick?.invoke(Dest.READING) }.takeIf { showReadingAndLibrary },
            Entry("Games") { onPick?.invoke(Dest.GAMES) },
            Entry("Add-ons") { onPick?.invoke(Dest.ADDONS) },
            Entry("Settings") { onPick?.invoke(Dest.SETTINGS) },
        ).filterNotNull()
    }

    fun build(showReadingAndLibrary: Boolean) {
        // Clearing views and the map first lets build run again without duplicating chips.
        removeAllViews()
        chips.clear()
        for (e in entries(showReadingAndLibrary)) {
            val chip = TextView(context).apply {
                text = e.label
                isAllCaps = false
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                gravity = Gravity.CENTER
                maxLines = 1
                isFocusable = true
                isClickable = true
                setOnClickListener { e.open() }
                // Focus → repaint.
                setOnFocusChangeListener { _, _ -> paint() }
            }
            // Chips are keyed by label, and currentLabel holds a Dest label, so each chip's label
            // must match its Dest label exactly. HOME has no chip, so setCurrent(HOME) highlights
            // none.
            chips[e.label] = chip
            addView(chip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also {
                it.rightMargin = dp(CHIP_GAP)
            })
        }
        // Sizing runs before paint so the first draw uses the final metrics.
        fitToPanel()
        paint()
    }

    /** Mark the chip for the current destination. */
    fun setCurrent(d: Dest) {
        currentLabel = d.label
        paint()
    }

    /** Focus the current destination's chip, or the first chip if it isn't shown. */
    fun focusCurrent() {
        (chips[currentLabel] ?: chips.values.firstOrNull())?.requestFocus()
    }

    /** True when a nav chip has focus. */
    fun hasFocusInBar(): Boolean = chips.values.any { it.isFocused }

    // ---- Fit-to-panel (all-labels-visible rule) ---------------------------

    private fun fitToPanel() {
        if (chips.isEmpty()) return
        // Screen width minus a 48dp margin on each side.
        val target = resources.displayMetrics.widthPixels - dp(48) * 2
        var size = TEXT_SP_MAX
        var pad = CHIP_PAD_H_MAX
        applyChipMetrics(size, pad)
        // Padding steps down first, then the text size; stops at both floors.
        while (naturalWidth() > target) {
            when {
                pad > CHIP_PAD_H_MIN -> pad -= 1
                size > TEXT_SP_MIN -> size -= 0.5f
                else -> return
            }
            applyChipMetrics(size, pad)
        }
    }

    private fun applyChipMetrics(textSp: Float, padH: Int) {
        for (chip in chips.values) {
            chip.textSize = textSp
            chip.setPadding(dp(padH), dp(CHIP_PAD_V), dp(padH), dp(CHIP_PAD_V))
        }
    }

    /** Width of the row: bar padding plus each chip's measured text, padding and right margin. */
    private fun naturalWidth(): Int {
        var w = paddingLeft + paddingRight
        for (tv in chips.values) {
            // measureText uses the text size just applied, so the width is known before any layout
            // pass. The last chip's right margin is counted too.
            w += tv.paint.measureText(tv.text.toString()).toInt() +
                tv.paddingLeft + tv.paddingRight +
                ((tv.layoutParams as? MarginLayoutParams)?.rightMargin ?: 0)
        }
        return w
    }

    private fun paint() {
        for ((label, chip) in chips) {
            val focused = chip.isFocused
            val here = label == currentLabel
            // A focused chip gets the focus fill even when it is also the current one.
            chip.setTextColor(if (focused || here) Colors.TEXT_PRIMARY else Colors.TEXT_SECONDARY)
            chip.background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(
                    if (focused) Colors.FOCUS_FILL
                    else if (here) Colors.FOCUS_HERE
                    else Color.TRANSPARENT,
                )
            }
        }
    }

    /**
     * Truncates, so 3dp at density 1.5 is 4px, not 4.5.
     */
    private fun dp(v: Int): Int = (v * context.resources.displayMetrics.density).toInt()
}
