/*
 * Lists the emulator's three picture modes, each with the label and blurb shown to the user and
 * the libretrodroid shader it maps to.
 */
package com.torradex.blazingtv

import com.swordfish.libretrodroid.ShaderConfig

/** Picture quality of the emulator screen; RetroVideo stores the name. */
enum class PictureMode(val label: String, val blurb: String) {
    ORIGINAL("Original", "Unfiltered pixels, as the console drew them"),
    SHARP("Sharp", "Crisp pixel edges scaled to the screen"),
    ENHANCED("Enhanced", "Smoothed picture for large TVs");

    fun shader(): ShaderConfig = when (this) {
        ORIGINAL -> ShaderConfig.DEFAULT
        SHARP -> ShaderConfig.SHARP
        ENHANCED -> ShaderConfig.SMOOTH
    }
}
