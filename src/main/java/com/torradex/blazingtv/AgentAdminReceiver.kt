/*
 * A device-admin receiver with no overrides; component() builds the ComponentName that identifies
 * it.
 */
package com.torradex.blazingtv

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context

class AgentAdminReceiver : DeviceAdminReceiver() {
    companion object {
        fun component(ctx: Context) = ComponentName(ctx, AgentAdminReceiver::class.java)
    }
}
