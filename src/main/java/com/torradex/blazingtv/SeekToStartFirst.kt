/*
 * Seeks the player to the activity's startAt position in milliseconds.
 */
package com.torradex.blazingtv

import androidx.media3.exoplayer.ExoPlayer

internal suspend fun seekToStartFirst(player: ExoPlayer, activity: PlayerActivity) {
    player.seekTo(activity.startAt)
}
