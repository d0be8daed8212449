/*
 * Suspending callback that fetches metadata for a fixed item id from whatever add-on base the
 * activity returns when invoked.
 */
package com.torradex.blazingtv

internal class MrWorldPremiereMetaLoader(
    private val activity: DetailActivity,
    private val itemId: String,
) : suspend () -> AddonClient.Meta? {
    override suspend operator fun invoke(): AddonClient.Meta? {
        return AddonClient.mrWorldPremiereMeta(activity.addonBase(), itemId)
    }
}
