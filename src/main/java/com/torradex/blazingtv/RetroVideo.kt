package com.torradex.blazingtv

import android.content.Context
import android.content.SharedPreferences
import com.swordfish.libretrodroid.ShaderConfig

/**
 * Picture mode for the LibretroDroid emulator, persisted in preferences.
 * Defaults to ENHANCED when nothing (or an unknown value) is stored.
 */
object RetroVideo {
    private const val KEY = "retroPictureMode"

    fun mode(ctx: Context): PictureMode {
        val v = prefs(ctx).getString(KEY, null) ?: return PictureMode.ENHANCED
        // valueOf throws for a stored name that matches no constant, which falls back to ENHANCED.
        return try { PictureMode.valueOf(v) } catch (e: Throwable) { PictureMode.ENHANCED }
    }

    fun setMode(ctx: Context, mode: PictureMode) {
        // The enum name is stored so that mode() can read it back with valueOf.
        prefs(ctx).edit().putString(KEY, mode.name).apply()
    }

    /** The shader to hand LibretroDroid for the current picture mode. */
    fun shader(ctx: Context): ShaderConfig = mode(ctx).shader()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("blazing", Context.MODE_PRIVATE)
}
