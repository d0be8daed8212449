/*
 * Suspending callback that fetches English metadata for the activity's current title by its id and
 * name.
 */
package com.torradex.blazingtv

internal class EnglishMetaLoader(private val activity: DetailActivity) : suspend () -> AddonClient.Meta? {
    override suspend operator fun invoke(): AddonClient.Meta? {
        return AddonClient.englishMeta(activity.meta.id, activity.meta.name)
    }
}
