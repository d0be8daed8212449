package com.torradex.blazingtv

/** Detailed metadata for the title currently shown in [activity]. */
internal fun fetchRichMeta(activity: DetailActivity): RichMetaClient.Rich? =
    RichMetaClient.fetch(activity.meta.type, activity.meta.id)
