package com.torradex.blazingtv

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Focus preview: when a tile holds focus for a dwell period, fetch its trailer and autoplay
 * it muted on the preview surface, fading the video and a scrim in; release as soon as
 * focus leaves.
 *
 * Uses a single ExoPlayer at a time and only previews movie/series tiles while enabled.
 */
class DwellPreview(
    private val activity: Activity,
    private val scope: CoroutineScope,
) {
    companion object {
        private const val TAG = "DwellPreview"
        /** How long the user must dwell on one tile before the trailer starts. */
        const val DWELL_MS = 1500L
        private const val FADE_IN_MS = 600L
        private const val FADE_OUT_MS = 200L
    }

    /** Surface the trailer renders into — bound by [attach]. */
    private var video: TextureView? = null
    /** Scrim faded in alongside the video while a preview plays. */
    var scrim: View? = null

    private var player: ExoPlayer? = null
    private var lookup: Job? = null
    private var pending: Runnable? = null
    private val main = Handler(Looper.getMainLooper())
    private var currentId: String? = null
    private var enabled = true

    /** Binds the preview video surface and the scrim from the host activity's layout. */
    fun attach() {
        video = activity.findViewById(R.id.preview_video)
        scrim = activity.findViewById(R.id.preview_scrim)
    }

    /** Enables or disables previews; disabling stops any current one. */
    fun setEnabled(on: Boolean) {
        enabled = on
        if (!on) stop()
    }

    /**
     * Unless the same tile is focused again, cancels any pending dwell, stops any
     * current preview and (for previewable movie/series tiles) schedules a new one
     * after [DWELL_MS] of continuous focus.
     */
    fun onCardFocused(meta: AddonClient.Meta?) {
        // Focus moving to null, or while disabled, stops (and so cancels) everything.
        if (!enabled || meta == null) { stop(); return }
        val id = meta.id
        // Refocusing the tile that is already pending or playing keeps it going rather than
        // restarting the dwell.
        if (id == currentId) return
        // Any other focus change cancels both the delayed start and an in-flight lookup.
        cancelPending()
        stop()
        if (!previewable(meta)) return
        // Set before the dwell so that begin() can tell whether this tile is still the focused one
        // when the lookup returns.
        currentId = id
        val r = Runnable { begin(meta) }
        pending = r
        main.postDelayed(r, DWELL_MS)
    }

    private fun previewable(meta: AddonClient.Meta): Boolean {
        if (meta.hollow == true) return false
        if (meta.id.startsWith(HomeFragment.LOADING_ID_PREFIX)) return false
        if (meta.id.startsWith("mbp:")) return false
        return meta.type == "movie" || meta.type == "series"
    }

    private fun begin(meta: AddonClient.Meta) {
        lookup = scope.launch {
            val ytId = withContext(Dispatchers.IO) {
                AddonClient.trailer(meta.id, meta.name, meta.type)
            }
            // stop() clears currentId, so a lookup that finishes after focus has moved or previews
            // were disabled drops its result here instead of playing a stale trailer.
            if (ytId.isNullOrBlank() || currentId != meta.id) return@launch // focus moved on
            play(ytId)
        }
    }

    private fun play(youtubeId: String) {
        val surface = video ?: return
        // Only one player exists at a time; stop() must null it before another can be built.
        if (player != null) return
        try {
            val url = "${"https://media-host.example".trimEnd('/')}/trailer/play/$youtubeId"
            val p = ExoPlayer.Builder(activity).build()
            p.setVideoTextureView(surface)
            p.volume = 0f // muted autoplay
            p.repeatMode = Player.REPEAT_MODE_ALL
            p.setMediaItem(MediaItem.fromUri(url))
            p.addListener(object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    // The fade starts on the first rendered frame, so an empty surface is never
                    // faded in.
                    surface.animate().alpha(1f).setDuration(FADE_IN_MS).start()
                    scrim?.animate()?.alpha(1f)?.setDuration(FADE_IN_MS)?.start()
                }
                override fun onPlayerError(error: PlaybackException) {
                    Log.w(TAG, "dwell preview: ${error.errorCodeName}")
                    stop()
                }
            })
            p.prepare()
            p.playWhenReady = true
            // Stored only after setup succeeds; if setup throws, stop() has no player to release.
            player = p
            Telemetry.log("nav_action", mapOf("action" to "trailer_autoplay", "from" to "home_dwell"))
        } catch (t: Throwable) {
            Log.w(TAG, "dwell preview failed: ${t.message}")
            stop()
        }
    }

    private fun cancelPending() {
        pending?.let { main.removeCallbacks(it) }
        pending = null
        lookup?.cancel()
        lookup = null
    }

    /** Cancels pending work, fades the video and scrim out and releases the player. */
    fun stop() {
        cancelPending()
        currentId = null
        video?.animate()?.alpha(0f)?.setDuration(FADE_OUT_MS)?.start()
        scrim?.animate()?.alpha(0f)?.setDuration(FADE_OUT_MS)?.start()
        // Errors from release are swallowed so that the player reference is still cleared below.
        try { player?.release() } catch (_: Throwable) {}
        player = null
    }
}
