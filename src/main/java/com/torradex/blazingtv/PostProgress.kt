package com.torradex.blazingtv

import org.json.JSONObject

internal suspend fun postProgress(syncUrl: String, body: JSONObject) {
    // A trailing slash in syncUrl gives a double slash in the path.
    Net.postJson("$syncUrl/api/sync/progress", body)
}
