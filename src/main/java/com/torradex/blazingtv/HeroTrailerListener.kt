package com.torradex.blazingtv

import android.util.Log
import android.view.TextureView

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * The muted hero-trailer player's watcher. Fades the picture in once the first frame
 * renders and drops the trailer the moment the player errors.
 */
class HeroTrailerListener(
    private val surface: TextureView,
    private val activity: DetailActivity,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        // Fades only to 0.45 alpha over 600 ms, so the trailer stays partly see-through.
        surface.animate().alpha(0.45f).setDuration(600L).start()
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.w("DetailActivity", "hero trailer: ${error.errorCodeName}")
        // Any playback error ends the trailer; the log keeps the DetailActivity tag.
        activity.stopHeroTrailer()
    }
}
