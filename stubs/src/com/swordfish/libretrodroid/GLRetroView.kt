// Stand-in for the libretro emulator library's view (LibretroDroid, com.swordfish.libretrodroid), served
// only by JitPack, which this build does not reach. It does not emulate: it takes what the app hands
// the engine (core, game, folders, shader, alignment, keys) and draws a plain frame saying so.
package com.swordfish.libretrodroid

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.KeyEvent
import android.view.View

class GLRetroViewData {
    var coreFilePath: String? = null
    var gameFilePath: String? = null
    var systemDirectory: String? = null
    var savesDirectory: String? = null
    var shader: ShaderConfig? = null
    var viewportAlignment: ViewportAlignment = ViewportAlignment.CENTER
}

/**
 * This stub is a plain View that only draws its settings as text, unlike LibretroDroid's view,
 * which runs the core and renders game frames.
 */
class GLRetroView(context: Context, private val data: GLRetroViewData) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 28f }
    private var lastKey: Int? = null

    init { setBackgroundColor(Color.BLACK) }

    /**
     * Only key-down codes are kept, for display; LibretroDroid forwards both presses and releases
     * to the core.
     */
    fun sendKeyEvent(action: Int, keyCode: Int) {
        if (action == KeyEvent.ACTION_DOWN) { lastKey = keyCode; invalidate() }
    }

    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.STROKE
        canvas.drawRect(8f, 8f, width - 8f, height - 8f, paint)
        paint.style = Paint.Style.FILL
        listOf(
            "Emulator engine stand-in (no emulation)",
            "core: ${data.coreFilePath?.substringAfterLast('/')}",
            "game: ${data.gameFilePath?.substringAfterLast('/')}",
            "shader: ${data.shader} · alignment: ${data.viewportAlignment}",
            "last key: ${lastKey?.let(KeyEvent::keyCodeToString) ?: "none"}",
        ).forEachIndexed { i, line -> canvas.drawText(line, 32f, 64f + i * 40f, paint) }
    }
}
