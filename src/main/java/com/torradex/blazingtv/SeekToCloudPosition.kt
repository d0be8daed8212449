/*
 * Seeks the player to cloudPos milliseconds within the current item.
 */
package com.torradex.blazingtv

import androidx.media3.exoplayer.ExoPlayer

internal suspend fun seekToCloudPosition(player: ExoPlayer, cloudPos: Long) {
    player.seekTo(cloudPos)
}
