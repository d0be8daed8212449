/*
 * Callback that turns off text tracks by copying the player's current selection parameters with
 * text disabled, keeping every other setting.
 */
package com.torradex.blazingtv

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

internal class DisableTrackTypeAction(private val player: ExoPlayer) : () -> Unit {
    override fun invoke() {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
    }
}
