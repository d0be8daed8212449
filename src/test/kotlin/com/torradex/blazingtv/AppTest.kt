package com.torradex.blazingtv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ImageCardView
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandIn
import standin.StandInNetwork
import standin.StandInServer
import java.time.Duration

/** Base of the job tests: the app under Robolectric with the stand-in services (fresh data each test). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch-dpad")
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshServices() {
        StandInServer.reset()
        StandIn.decoders()
        ProfileClient.setActiveProfile(app, null)
    }

    /** Chooses a stand-in profile (p-alex adult with PIN 1234, p-sam teen, p-kids) as who's watching does. */
    fun useProfile(id: String): ProfileClient.Profile {
        val list = ProfileClient.listProfiles(app) as ProfileClient.ListResult.Ok
        return list.profiles.first { it.id == id }.also { ProfileClient.setActiveProfile(app, it) }
    }

    inline fun <reified A : Activity> launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), A::class.java)): A =
        Robolectric.buildActivity(A::class.java, intent).setup().get().also { settle(it) }

    /** Idles the main looper until the network and the screen have been quiet for 400 ms (10 s at most). */
    fun settle(a: Activity) {
        val end = System.currentTimeMillis() + 10_000
        var last = ""
        var calm = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val now = screen(a) + System.identityHashCode(a.currentFocus)
            if (now != last || StandInNetwork.pending.get() > 0) {
                last = now
                calm = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - calm >= 400) return
            Thread.sleep(30)
        }
    }

    /** The visible text of the activity's window, one line per TextView. */
    fun screen(a: Activity): String = StringBuilder().also { collect(a.window.decorView, it) }.toString()

    private fun collect(v: View, out: StringBuilder) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) out.append(v.text).append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }

    /** The first shown view whose text contains [text]. */
    fun view(a: Activity, text: String): View = find(a.window.decorView) { it is TextView && it.isShown && text in it.text }
        ?: throw AssertionError("no \"$text\" on screen:\n" + screen(a))

    fun find(v: View, test: (View) -> Boolean): View? {
        if (test(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), test)?.let { return it }
        return null
    }

    /** Fails unless each of [texts] is on screen. */
    fun has(a: Activity, vararg texts: String) {
        val s = screen(a)
        texts.forEach { if (it !in s) throw AssertionError("\"$it\" missing:\n$s") }
    }

    /** The leanback card titled [title]. */
    fun card(a: Activity, title: String) =
        find(a.window.decorView) { it is ImageCardView && it.titleText == title } as? ImageCardView
            ?: throw AssertionError("no card \"$title\":\n" + screen(a))

    /** Runs [block] with the network down (no stand-in services reachable). */
    fun <T> offline(block: () -> T): T {
        val port = System.clearProperty("standin.port")
        try { return block() } finally { System.setProperty("standin.port", port) }
    }

    /** Clicks the shown view labelled [text] (or its clickable parent), then settles. */
    fun click(a: Activity, text: String) {
        var v: View? = view(a, text)
        while (v != null && !v.isClickable) v = v.parent as? View
        (v ?: throw AssertionError("\"$text\" is not clickable")).performClick()
        settle(a)
    }

    /** Presses a remote key on the focused window, then settles. */
    fun press(a: Activity, code: Int) {
        val now = SystemClock.uptimeMillis()
        val down = KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD)
        a.dispatchKeyEvent(down)
        a.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP))
        settle(a)
    }

    /** The next activity the app started, as its intent. */
    fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity ?: throw AssertionError("nothing was started")

    companion object {
        @BeforeClass
        @JvmStatic
        fun services() {
            StandIn.ensureRunning()
        }
    }
}
