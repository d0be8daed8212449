/*
 * Predicate that passes a Meta's id to AddonClient.isMrWorldPremiereId.
 */
package com.torradex.blazingtv

internal object MrWorldPremiereMatch : (AddonClient.Meta) -> Boolean {
    override fun invoke(meta: AddonClient.Meta): Boolean =
        AddonClient.isMrWorldPremiereId(meta.id)
}
