package com.torradex.blazingtv

/** Rating tier for the title currently shown in [activity]. */
private fun fetchTier(activity: DetailActivity): String =
    RatingClient.tierFor(activity.meta.type, activity.meta.id)
