// The start's Android host (run by start.sh; not a test, its name is outside surefire's patterns): under
// Robolectric, with the stand-in services and network, it launches the manifest's launcher activity and
// presses the remote keys listed in target/start/keys. After the launch and each key it prints the foreground
// activity, the focused view and the screen's text in reading order, and writes a PNG to target/start/.
// Like a device it starts, stacks and finishes the activities the app asks for and hands back their results;
// it asserts nothing and sets nothing inside the app.
package standin

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.PrintStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch-dpad")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    // state: 2 resumed, 1 paused, 0 stopped
    private class Task(val ctl: ActivityController<out Activity>, val caller: Activity?, val request: Intent?, var state: Int = 2) {
        val activity: Activity get() = ctl.get()
    }

    private class Item(val r: Rect, val text: String)

    private val stack = ArrayList<Task>()
    private val app get() = RuntimeEnvironment.getApplication()
    private var toasts = 0

    @Test
    fun run() {
        StandIn.ensureRunning()
        StandIn.decoders()
        report.writeText("")
        val keys = File(dir, "keys").takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() } ?: emptyList()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val pm = app.packageManager
        val launch = pm.getLeanbackLaunchIntentForPackage(app.packageName) ?: pm.getLaunchIntentForPackage(app.packageName)
            ?: return say("the manifest declares no launcher activity")
        try {
            start(launch, null, -1)
            settle()
            show(0, "launch")
            for ((i, k) in keys.withIndex()) {
                if (stack.isEmpty()) break
                press(k)
                settle()
                show(i + 1, k)
            }
        } catch (t: Throwable) {
            say("the app stopped: " + t.stackTraceToString().lines().take(25).joinToString("\n"))
        }
    }

    private fun say(s: String) {
        println(s)
        report.appendText(s + "\n")
    }

    // The system's part: start what the app asks for, finish what finishes, return results to the caller.
    private fun start(intent: Intent, caller: Activity?, code: Int) {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        // Only activities of this package are started; an intent that resolves to another app is
        // just reported, whereas Android would launch that app's activity.
        if (info == null || info.packageName != app.packageName) return say("(asks the system for $intent: not part of this app)")
        @Suppress("UNCHECKED_CAST") val cls = Class.forName(info.name) as Class<Activity>
        val f = intent.flags
        val at = stack.indexOfLast { it.activity.javaClass == cls }
        // Only CLEAR_TASK, CLEAR_TOP and SINGLE_TOP are read here, and CLEAR_TASK clears the stack
        // on its own. Android applies CLEAR_TASK only together with FLAG_ACTIVITY_NEW_TASK and
        // also honours flags such as NO_HISTORY and REORDER_TO_FRONT, which have no effect here.
        if (f and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) close(0)
        else if (at >= 0 && f and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) close(if (f and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) at + 1 else at)
        val top = stack.lastOrNull()
        // Only the intent's FLAG_ACTIVITY_SINGLE_TOP reuses the top activity. A singleTop
        // launchMode declared in the manifest is not consulted, unlike Android, which delivers
        // onNewIntent for it.
        if (top != null && top.activity.javaClass == cls && f and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
            resume(top)
            top.ctl.newIntent(intent)
            return
        }
        if (top != null && top.state == 2) top.ctl.pause().also { top.state = 1 }
        stack += Task(Robolectric.buildActivity(cls, intent).setup(), caller, intent.takeIf { code >= 0 })
        if (top != null && top.state == 1) top.ctl.stop().also { top.state = 0 }
    }

    private fun resume(t: Task) {
        if (t.state == 0) t.ctl.restart()
        if (t.state < 2) t.ctl.resume()
        t.state = 2
    }

    private fun close(from: Int) {
        while (stack.size > from) end(stack.removeAt(stack.size - 1))
    }

    private fun end(t: Task) {
        if (t.state == 2) t.ctl.pause()
        if (t.state >= 1) t.ctl.stop()
        t.ctl.destroy()
    }

    private fun finished(t: Task) {
        val wasTop = t === stack.last()
        stack.remove(t)
        if (t.state == 2) t.ctl.pause().also { t.state = 1 }
        val back = stack.lastOrNull()?.takeIf { wasTop }
        if (back != null && back.state == 0) back.ctl.restart().also { back.state = 1 }
        val caller = t.caller
        if (t.request != null && caller != null && stack.any { it.activity === caller }) {
            val s = shadowOf(t.activity)
            shadowOf(caller).receiveResult(t.request, s.resultCode, s.resultIntent)
        }
        back?.let { resume(it) }
        end(t)
    }

    private fun transitions(): Boolean {
        var moved = false
        while (true) {
            val top = stack.lastOrNull() ?: break
            val next = shadowOf(top.activity).nextStartedActivityForResult ?: break
            start(next.intent, top.activity, next.requestCode)
            moved = true
        }
        for (t in stack.toList().asReversed()) if (t.activity.isFinishing) finished(t).also { moved = true }
        return moved
    }

    // Idles the main looper, time running as on a device, until the network and the screen have been quiet
    // for 600 ms (10 s at most).
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        var last = ""
        var calm = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(50))
            val moved = transitions()
            val a = stack.lastOrNull()?.activity ?: return
            val snap = a.toString() + roots(a).joinToString { lines(it).toString() + System.identityHashCode(it.findFocus()) }
            if (moved || snap != last || StandInNetwork.pending.get() > 0) {
                last = snap
                calm = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - calm >= 600) return
            Thread.sleep(50)
        }
    }

    private fun press(key: String) {
        val a = stack.last().activity
        val root = roots(a).last { (it.layoutParams as? WindowManager.LayoutParams)?.let { lp -> lp.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 } ?: true }
        if (key.startsWith("type:")) {
            val f = root.findFocus()
            if (f == null || !f.onCheckIsTextEditor()) return say("(no text field has focus to type into)")
            f.onCreateInputConnection(EditorInfo())?.commitText(key.substring(5), 1)
            return
        }
        val name = mapOf("center" to "DPAD_CENTER", "up" to "DPAD_UP", "down" to "DPAD_DOWN", "left" to "DPAD_LEFT", "right" to "DPAD_RIGHT")[key.lowercase()] ?: key.uppercase()
        val code = try {
            KeyEvent::class.java.getField("KEYCODE_$name").getInt(null)
        } catch (_: NoSuchFieldException) {
            return say("(no such key: $key)")
        }
        val now = SystemClock.uptimeMillis()
        val down = KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD)
        if (!root.dispatchKeyEventPreIme(down) && !root.dispatchKeyEvent(down)) navigate(root, code)
        val up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP)
        if (!root.dispatchKeyEventPreIme(up)) root.dispatchKeyEvent(up)
    }

    // What the view root does with an arrow key no view handled: move focus.
    private fun navigate(root: View, code: Int) {
        val dir = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> return
        }
        val focused = root.findFocus() ?: run { root.restoreDefaultFocus(); return }
        val next = focused.focusSearch(dir)
        if (next != null && next !== focused && root is ViewGroup) {
            val r = Rect()
            focused.getFocusedRect(r)
            root.offsetDescendantRectToMyCoords(focused, r)
            root.offsetRectIntoDescendantCoords(next, r)
            if (next.requestFocus(dir, r)) return
        }
        root.dispatchUnhandledMove(focused, dir)
    }

    // The activity's window, then its dialogs and popups, bottom to top.
    private fun roots(a: Activity): List<View> {
        val decor = a.window.decorView
        val all = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
        return listOf(decor) + all.filter { it !== decor && it.isShown && owner(it.context) === a }
    }

    private fun owner(c: Context?): Context? = if (c is ContextWrapper && c !is Activity) owner(c.baseContext) else c

    private fun show(n: Int, key: String) {
        say("=== ${"%02d".format(n)} $key ===")
        val a = stack.lastOrNull()?.activity ?: return say("activity: (none, the app has closed)")
        val roots = roots(a)
        say("activity: ${a.javaClass.simpleName}")
        say("focus: " + (roots.last().findFocus()?.let { describe(it) } ?: "(none)"))
        val png = File(dir, "%02d-%s.png".format(n, key.replace(Regex("[^A-Za-z0-9]+"), "_").take(24)))
        draw(roots, png)
        say("screen: ${png.path}")
        roots.forEachIndexed { i, r ->
            if (i > 0) say("  -- window --")
            lines(r).forEach { say("  $it") }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            say("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    private fun describe(v: View): String {
        val id = if (v.id > 0) runCatching { "#" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        val text = lines(v).joinToString(" / ")
        return v.javaClass.simpleName + id + if (text.isEmpty()) "" else " \"$text\""
    }

    private fun collect(v: View, out: MutableList<Item>) {
        if (v.visibility != View.VISIBLE || v.alpha <= 0f) return
        val r = Rect()
        if (!v.getGlobalVisibleRect(r)) return
        if (v is TextView) {
            val shown = v.transformationMethod?.getTransformation(v.text, v) ?: v.text
            val s = (shown?.takeIf { it.isNotBlank() } ?: v.hint.takeIf { v is EditText })?.toString()?.replace(Regex("\\s+"), " ")?.trim()
            if (v is EditText) out += Item(r, "[${s ?: ""}]") else if (!s.isNullOrEmpty()) out += Item(r, s)
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }

    // Reading order: rows top to bottom (a view joins a row when it starts above the row's middle), each left to right.
    private fun lines(root: View): List<String> {
        val items = ArrayList<Item>().also { collect(root, it) }.sortedWith(compareBy({ it.r.top }, { it.r.left }))
        val rows = ArrayList<MutableList<Item>>()
        for (it in items) if (rows.isNotEmpty() && it.r.top < rows.last()[0].r.centerY()) rows.last().add(it) else rows.add(mutableListOf(it))
        return rows.map { row -> row.sortedBy { it.r.left }.joinToString(" | ") { it.text } }
    }

    private fun draw(roots: List<View>, file: File) {
        val d = roots[0]
        val bmp = Bitmap.createBitmap(maxOf(d.width, 1), maxOf(d.height, 1), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val xy = IntArray(2)
        for (r in roots) {
            val lp = r.layoutParams as? WindowManager.LayoutParams
            if (r !== d && lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                c.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            r.getLocationOnScreen(xy)
            c.save()
            c.translate(xy[0].toFloat(), xy[1].toFloat())
            r.draw(c)
            c.restore()
        }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        private val dir = File("target/start").apply { mkdirs() }
        private val report = File(dir, "report.txt")

        // Before the application starts: its first requests already go through the stand-in network.
        @BeforeClass
        @JvmStatic
        fun host() {
            StandIn.ensureRunning()
            ShadowLog.stream = PrintStream(File(dir, "logcat.txt"))
        }
    }
}
