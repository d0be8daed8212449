package com.torradex.blazingtv

/** Toggles the current title in [list]; null when the change could not be saved. */
internal fun toggleList(activity: DetailActivity, list: String): Boolean? =
    ListsClient.toggle(activity, list, activity.meta)
