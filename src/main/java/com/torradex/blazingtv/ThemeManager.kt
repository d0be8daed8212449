package com.torradex.blazingtv

import android.content.Context

/**
 * Browsing-app palettes; "blazing" is the default theme.
 */
object ThemeManager {

    /** One palette's token hexes. */
    data class Palette(
        val id: String,
        val label: String,
        val bgBase: String,
        val bgRaised: String,
        val bgRaisedHi: String,
        val bgSunken: String,
        val textPrimary: String,
        val textSecondary: String,
        val textTertiary: String,
        val accent: String,
        val accentSoft: String,
        val gold: String,
        val live: String,
        val success: String,
    )

    /** The four selectable themes; the first ("blazing") is the default. */
    val palettes: List<Palette> = listOf(
        Palette(
            id = "blazing", label = "Blazing",
            bgBase = "#07070A", bgRaised = "#141416", bgRaisedHi = "#24242F", bgSunken = "#0A0A0B",
            textPrimary = "#FFFFFF", textSecondary = "#9A9AAA", textTertiary = "#66667A",
            accent = "#FF3D47", accentSoft = "#2A1315",
            gold = "#F5A524", live = "#FF3D47", success = "#4CD48A",
        ),
        Palette(
            id = "ember", label = "Ember",
            bgBase = "#090D13", bgRaised = "#121923", bgRaisedHi = "#1B2532", bgSunken = "#0D131B",
            textPrimary = "#F2F5F8", textSecondary = "#AAB5C2", textTertiary = "#738091",
            accent = "#C65A45", accentSoft = "#2D1D1D",
            gold = "#C3A45A", live = "#D45A4D", success = "#78A891",
        ),
        Palette(
            id = "ocean", label = "Ocean",
            bgBase = "#061018", bgRaised = "#0C1D2A", bgRaisedHi = "#123149", bgSunken = "#081722",
            textPrimary = "#F0F8FC", textSecondary = "#A8C4D4", textTertiary = "#6F91A5",
            accent = "#35A7C8", accentSoft = "#0B303E",
            gold = "#D3B86B", live = "#E06464", success = "#66B99A",
        ),
        Palette(
            id = "violet", label = "Violet",
            bgBase = "#100B17", bgRaised = "#1B1425", bgRaisedHi = "#2A1E3A", bgSunken = "#160F20",
            textPrimary = "#F7F1FA", textSecondary = "#C5B4CE", textTertiary = "#897795",
            accent = "#A979C9", accentSoft = "#30203E",
            gold = "#D1B565", live = "#DE6672", success = "#79B99A",
        ),
    )

    /**
     * This is the same preferences file that Telemetry reads deviceToken from.
     */
    private const val PREFS = "blazing"
    private const val KEY = "theme"

    /** Persisted theme id; defaults to the first theme ("blazing"). */
    fun currentId(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, palettes.first().id)
            ?: palettes.first().id

    /**
     * A stored id that matches no palette falls back to the first palette.
     */
    fun current(ctx: Context): Palette =
        palettes.firstOrNull { it.id == currentId(ctx) } ?: palettes.first()

    /** Apply the persisted palette to Colors — call this in onCreate before reading colors. */
    fun applyStored(ctx: Context) = Colors.apply(current(ctx))

    /** Persist + apply a palette by id. Returns false for an unknown id (no-op). */
    fun set(ctx: Context, id: String): Boolean {
        // An unknown id returns false before anything is written, so both the stored theme and
        // Colors stay as they were.
        val p = palettes.firstOrNull { it.id == id } ?: return false
        // commit() writes synchronously on the calling thread, so the id is persisted before
        // Colors changes and before this returns.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, id).commit()
        // Tiles are drawn anew in the new colors, because TileArt's cache key includes them.
        Colors.apply(p)
        return true
    }
}
