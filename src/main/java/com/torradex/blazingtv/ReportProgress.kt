/*
 * Sends the playing item's position, duration and profile to the sync server, only while playback
 * is running and the intent carries an "id".
 */
package com.torradex.blazingtv

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun PlayerActivity.reportProgress(profileId: String, syncUrl: String) {
    val p = player ?: return
    if (!p.isPlaying || intent.getStringExtra("id") == null) return
    val pos = p.currentPosition
    val dur = p.duration
    // Skips an unknown duration, which is negative when unset, and position zero.
    if (dur > 0 && pos > 0) {
        val body = JSONObject().apply {
            put("imdbId", intent.getStringExtra("id"))
            put("position", pos)
            put("duration", dur)
            put("profileId", profileId)
        }
        // Posts on an IO thread within the activity's lifecycle scope.
        lifecycleScope.launch(Dispatchers.IO) {
            postProgress(syncUrl, body)
        }
    }
}
