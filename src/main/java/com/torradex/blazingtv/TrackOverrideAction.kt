/*
 * Callback that selects track index of group, replacing any override for that group's track type,
 * and re-enables that type.
 */
package com.torradex.blazingtv

import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class TrackOverrideAction(
    private val player: ExoPlayer,
    private val group: Tracks.Group,
    private val index: Int,
    private val type: Int) : () -> Unit {
    override fun invoke() {
        // Re-enabling undoes a text disable set by DisableTrackTypeAction.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
            .setTrackTypeDisabled(type, false)
            .build()
    }
}
