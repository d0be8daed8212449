/*
 * Kind "tv" fetches twelve live TV items; others fetch twelve latest.
 */
package com.torradex.blazingtv

internal fun HomeFragment.fetchEmbyItems(kind: String) =
        if (kind == "tv") EmbyClient.liveTv(12) else EmbyClient.latest(kind, 12)
