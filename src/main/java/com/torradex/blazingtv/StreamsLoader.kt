/*
 * Suspending callback that fetches streams from one add-on base for the activity's current title
 * id and release info.
 */
package com.torradex.blazingtv

internal class StreamsLoader(
    private val base: String,
    private val urlType: String,
    private val activity: DetailActivity,
) : suspend () -> List<AddonClient.Stream> {
    /**
     * Any urlType other than "movie" sends a null title.
     */
    override suspend operator fun invoke(): List<AddonClient.Stream> {
        return AddonClient.streams(
            base,
            urlType,
            activity.meta.id,
            // The title is only passed along for movies
            activity.meta.name.takeIf { urlType == "movie" },
            activity.meta.releaseInfo,
        )
    }
}
