package com.torradex.blazingtv

import android.graphics.Color

/**
 * BlazingTV design tokens.
 *
 * Mutable on purpose: a ThemeManager palette can replace the defaults via
 * apply. Code reads these at use time, so they always reflect the most
 * recent apply.
 */
object Colors {
    /**
     * The setters are private, so only apply can change these values.
     */
    var BG_BASE = Color.parseColor("#07070A")
        private set        // window background
    var BG_RAISED = Color.parseColor("#141416")
        private set        // raised surface
    var BG_RAISED_HI = Color.parseColor("#24242F")
        private set        // focused / hover surface
    var BG_SUNKEN = Color.parseColor("#0A0A0B")
        private set        // input background

    var TEXT_PRIMARY = Color.parseColor("#FFFFFF")
        private set
    var TEXT_SECONDARY = Color.parseColor("#9A9AAA")
        private set
    var TEXT_TERTIARY = Color.parseColor("#66667A")
        private set

    var ACCENT = Color.parseColor("#FF3D47")           // brand red
        private set
    var ACCENT_SOFT = Color.parseColor("#2A1315")      // accent @ ~15%
        private set
    var GOLD = Color.parseColor("#F5A524")
        private set
    /**
     * LIVE starts with the same value as ACCENT, but apply sets it separately.
     */
    var LIVE = Color.parseColor("#FF3D47")
        private set
    var SUCCESS = Color.parseColor("#4CD48A")
        private set

    /** Accent at the focus-fill / focus-glow alphas. */
    val FOCUS_FILL: Int get() = Color.argb(200, Color.red(ACCENT), Color.green(ACCENT), Color.blue(ACCENT))
    /**
     * These are recomputed from ACCENT on every read, so they follow apply. Alpha 200/255 is about
     * 78% for the fill, and 89/255 is about 35% for the glow.
     */
    val FOCUS_HERE: Int get() = Color.argb(89, Color.red(ACCENT), Color.green(ACCENT), Color.blue(ACCENT))

    /** Swap in the given palette. */
    internal fun apply(p: ThemeManager.Palette) {
        // Color.parseColor throws on a malformed string. A throw partway through leaves the
        // earlier fields replaced and the later ones unchanged.
        BG_BASE = Color.parseColor(p.bgBase)
        BG_RAISED = Color.parseColor(p.bgRaised)
        BG_RAISED_HI = Color.parseColor(p.bgRaisedHi)
        BG_SUNKEN = Color.parseColor(p.bgSunken)
        TEXT_PRIMARY = Color.parseColor(p.textPrimary)
        TEXT_SECONDARY = Color.parseColor(p.textSecondary)
        TEXT_TERTIARY = Color.parseColor(p.textTertiary)
        ACCENT = Color.parseColor(p.accent)
        ACCENT_SOFT = Color.parseColor(p.accentSoft)
        GOLD = Color.parseColor(p.gold)
        LIVE = Color.parseColor(p.live)
        SUCCESS = Color.parseColor(p.success)
    }
}
