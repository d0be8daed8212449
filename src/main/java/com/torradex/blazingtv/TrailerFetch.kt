package com.torradex.blazingtv

/** Trailer for the title currently shown in [activity]. */
private fun fetchTrailer(activity: DetailActivity): String =
    AddonClient.trailer(activity.meta.id, activity.meta.name, activity.meta.type)
