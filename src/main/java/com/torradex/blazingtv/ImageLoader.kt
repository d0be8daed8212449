package com.torradex.blazingtv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.WeakHashMap
import java.util.concurrent.Executors

/**
 * Loads images off the main thread and applies them on it. Leanback recycles cards, so a view keeps
 * only the URL it was last bound to, and an image that arrives for an older URL is dropped.
 */
object ImageLoader {
    private val pool = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())
    private val cache = LruCache<String, Bitmap>(48)
    private val bound = WeakHashMap<ImageView, String>()

    fun into(
        url: String?,
        view: ImageView,
        placeholder: Int = 0,
        onError: (() -> Unit)? = null,
        onApplied: ((Bitmap) -> Unit)? = null,
    ) {
        val key = url ?: ""
        bound[view] = key
        cache.get(key)?.let { apply(view, it, onApplied); return }
        if (placeholder != 0) view.setImageResource(placeholder)
        if (url.isNullOrBlank()) { onError?.invoke(); return }
        pool.execute {
            val bmp = fetch(url)
            main.post {
                if (bound[view] != key) return@post
                if (bmp == null) onError?.invoke()
                else { cache.put(key, bmp); apply(view, bmp, onApplied) }
            }
        }
    }

    /** A logo that fills its corners with opaque pixels brings its own background. */
    fun hasOwnBackground(bitmap: Bitmap): Boolean {
        val w = bitmap.width - 1
        val h = bitmap.height - 1
        if (w < 0 || h < 0) return false
        return listOf(0 to 0, w to 0, 0 to h, w to h).all { (x, y) -> Color.alpha(bitmap.getPixel(x, y)) == 255 }
    }

    private fun apply(view: ImageView, bmp: Bitmap, onApplied: ((Bitmap) -> Unit)?) {
        view.setImageBitmap(bmp)
        onApplied?.invoke(bmp)
    }

    private fun fetch(url: String): Bitmap? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 15000
            }
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
