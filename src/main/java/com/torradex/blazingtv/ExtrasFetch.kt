package com.torradex.blazingtv

/** Extras for the title currently shown in [activity]. */
internal fun fetchExtras(activity: DetailActivity): AddonClient.Extras? =
    AddonClient.extras(activity.meta.id, activity.meta.name, activity.meta.type)
