package com.torradex.blazingtv

import android.app.Application
import android.util.Log
import java.net.Inet6Address
import java.net.NetworkInterface

class BlazingApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs first, so the properties are set before Telemetry.init or anything else resolves a
        // host.
        preferIPv4WhenIPv6IsNotRoutable()
        ThemeManager.applyStored(this)
        Telemetry.init(this)
    }

    // Holding an IPv6 address is not enough: unless a globally routable one exists on an active
    // interface, name resolution is pinned to IPv4 so dual-stack hosts don't fail outright.
    // Verified-good IPv6 is left untouched.
    private fun preferIPv4WhenIPv6IsNotRoutable() {
        if (hasRoutableIPv6()) return
        System.setProperty("java.net.preferIPv4Stack", "true")
        System.setProperty("java.net.preferIPv6Addresses", "false")
        Log.w("BlazingNet", "No routable IPv6 on this network — pinning name resolution to IPv4. " +
            "Without this every dual-stack host fails instantly and reads as a dead server.")
    }

    private fun hasRoutableIPv6(): Boolean = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .any { nic -> nic.isUp && !nic.isLoopback && nic.inetAddresses.toList().any { a ->
                a is Inet6Address && !a.isLinkLocalAddress && !a.isSiteLocalAddress &&
                    !a.isLoopbackAddress && !a.isAnyLocalAddress && (a.address[0].toInt() and 0xFE) != 0xFC
            } }
    } catch (_: Exception) {
        // If interfaces cannot be listed, IPv6 is assumed to work and resolution is left alone.
        true
    }
}
