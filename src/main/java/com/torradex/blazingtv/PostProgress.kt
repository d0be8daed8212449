package com.torradex.blazingtv

import org.json.JSONObject

internal suspend fun postProgress(sUrl: String, body: JSONObject) {
            // A trailing slash in sUrl gives a double slash in the path.
            Net.postJson("$sUrl/api/sync/progress", body)
        }
