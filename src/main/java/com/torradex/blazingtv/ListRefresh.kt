package com.torradex.blazingtv

/** Reloads the user's lists. */
internal fun refreshLists(activity: DetailActivity) {
    // Runs on the caller's thread, since no dispatcher switch happens here.
    ListsClient.refresh(activity)
}
