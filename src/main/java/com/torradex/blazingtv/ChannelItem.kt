package com.torradex.blazingtv

/** A channel plus the title airing on it now, if any. */
internal data class ChannelItem(val channel: LiveClient.LiveChannel, val nowTitle: String?)
