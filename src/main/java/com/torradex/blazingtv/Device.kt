package com.torradex.blazingtv

import android.app.ActivityManager
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowManager

object Device {
    private const val PREFS = "blazing"
    private const val KEY_DEVICE_ID = "deviceId"

    fun appVersion(): Int = 1

    /**
     * Null until setDeviceId has stored an id.
     */
    fun deviceId(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DEVICE_ID, null)

    fun setDeviceId(ctx: Context, id: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_DEVICE_ID, id).apply()
    }

    fun model(): String = Build.MODEL ?: "unknown"

    fun abi(): String = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"

    fun fireOs(): String = systemProp("ro.build.version.fireos") ?: "unknown"

    /**
     * An absent property reads as "unknown", so this is false then.
     */
    fun isVega(): Boolean = fireOs().trim().startsWith("1.")

    // Reflective android.os.SystemProperties read. Unavailable or blank
    // values return null and the caller falls back.
    private fun systemProp(key: String): String? = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key) as? String
    } catch (e: Exception) {
        null
    }?.takeIf { it.isNotBlank() }

    /**
     * The tallest resolution this device can play, the LOWER of two measurements:
     *  - the display: the largest native mode (shorter side), falling back to the
     *    real display size, then to 1080;
     *  - RAM: 1080 when total memory is ≤ ~1.5 GB or cannot be read, else 2160.
     * Clamp floor 480.
     */
    fun maxPlayableHeight(ctx: Context): Int {
        var heightCap = 1080
        try {
            @Suppress("DEPRECATION")
            val display = (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay
            var nativeHeight = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (mode in display.supportedModes) {
                    // Takes each mode's shorter side, so landscape and portrait modes compare
                    // alike; 3840x2160 gives 2160.
                    nativeHeight =
                        maxOf(nativeHeight, minOf(mode.physicalWidth, mode.physicalHeight))
                }
            }
            // Covers pre-M devices and a display that reports no modes.
            if (nativeHeight <= 0) {
                val size = Point()
                @Suppress("DEPRECATION")
                display.getRealSize(size)
                nativeHeight = minOf(size.x, size.y)
            }
            heightCap = if (nativeHeight > 0) nativeHeight else 1080
        } catch (e: Exception) {
            heightCap = 1080
        }
        var ramCap = 1080
        try {
            val info = ActivityManager.MemoryInfo()
            (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getMemoryInfo(info)
            // 1_572_864_000 bytes is 1500 MiB.
            if (info.totalMem !in 1..1_572_864_000L) { // more than ~1.5 GB
                ramCap = 2160
            }
        } catch (e: Exception) {
            // unknown RAM keeps the 1080 cap
        }
        // For example, a 2160 display with 1 GB RAM gives 1080, and a 320-tall display is raised
        // to 480.
        return minOf(heightCap, ramCap).coerceAtLeast(480)
    }
}
