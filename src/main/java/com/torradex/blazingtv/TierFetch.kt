package com.torradex.blazingtv

/** Rating tier for the title currently shown in [activity]. */
internal fun fetchTier(activity: DetailActivity): String? =
    RatingClient.tierFor(activity.meta.type, activity.meta.id)
