/*
 * Fetches one episode's streams by its own id, always as type "series".
 */
package com.torradex.blazingtv

internal suspend fun loadEpisodeStreams(
    base: String,
    ep: AddonClient.Episode,
): List<AddonClient.Stream> =
    AddonClient.streams(base, "series", ep.id)
