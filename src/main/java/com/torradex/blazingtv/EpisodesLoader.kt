/*
 * Suspending callback that fetches the episode list for the activity's current title, reading its
 * id and name each time it runs.
 */
package com.torradex.blazingtv

internal class EpisodesLoader(private val activity: DetailActivity) : suspend () -> List<AddonClient.Episode>? {
    override suspend operator fun invoke(): List<AddonClient.Episode>? {
        return AddonClient.episodes(activity.meta.id, activity.meta.name)
    }
}
