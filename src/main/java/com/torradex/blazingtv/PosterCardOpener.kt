/*
 * Opens a new detail screen for a related poster card. It first maps the card's id to a routable
 * one and passes only its type, name, poster and year as metadata.
 */
package com.torradex.blazingtv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PosterCardOpener(
    private val related: RichMetaClient.Related,
    private val activity: DetailActivity,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // A "tmdb:" id, in any case, is resolved on IO by trying rich meta and then Cinemeta by
        // type, name and year. If both give null, the raw id is kept.
        val routeId = if (related.id.startsWith("tmdb:", ignoreCase = true)) {
            withContext(Dispatchers.IO) {
                RichMetaClient.resolveTmdbId(related.type, related.id)
                    ?: AddonClient.resolveCinemetaId(related.type, related.name, related.year)
            } ?: related.id
        } else {
            related.id
        }
        activity.startActivity(
            DetailActivity.intent(
                activity,
                AddonClient.Meta(routeId, related.type, related.name, related.poster, null, null, related.year, null),
            ),
        )
    }
}
