package com.torradex.blazingtv

/** Trailer for the title currently shown in [activity]. */
internal fun fetchTrailer(activity: DetailActivity): String? =
    AddonClient.trailer(activity.meta.id, activity.meta.name, activity.meta.type)
