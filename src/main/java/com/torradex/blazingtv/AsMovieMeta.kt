/*
 * Returns a copy of a Meta whose type is forced to "movie".
 */
package com.torradex.blazingtv

internal object AsMovieMeta : (AddonClient.Meta) -> AddonClient.Meta {
    override fun invoke(meta: AddonClient.Meta): AddonClient.Meta =
        meta.copy(type = "movie")
}
