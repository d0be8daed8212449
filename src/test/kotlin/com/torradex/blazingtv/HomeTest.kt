package com.torradex.blazingtv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTest() {
    @Test
    fun launcherAsksWhoIsWatchingAndChoosingLoadsTheRows() {
        val home = launch<HomeActivity>()
        assertTrue(screen(home), "Who's watching?" in screen(home))
        click(home, "Alex")
        assertEquals("p-alex", ProfileClient.activeProfile?.id)
        val s = screen(home)
        assertTrue(s, "Continue Watching" in s && "The Copper Meridian" in s)
    }
}
