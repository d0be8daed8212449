package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.swordfish.libretrodroid.GLRetroView
import com.swordfish.libretrodroid.GLRetroViewData
import com.swordfish.libretrodroid.ViewportAlignment
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Emulator screen: fetches the core when missing, copies a picked game (and its
 * companions, so a .cue finds its .bin) into app storage, then runs it in the
 * emulator view with the remote's keys. BACK leaves.
 */
class GameActivity : AppCompatActivity() {

    private lateinit var root: FrameLayout
    private lateinit var status: TextView
    private var retroView: GLRetroView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val core = intent.getStringExtra(EXTRA_CORE).orEmpty()
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        root = FrameLayout(this).also { UiKit.styleScreen(it) }
        status = TextView(this).apply {
            text = "Starting $name…"
            gravity = Gravity.CENTER
            UiKit.styleState(this, UiKit.State.LOADING)
        }
        root.addView(status, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
        setContentView(root)

        lifecycleScope.launch {
            val coreFile = if (CoreClient.isDownloaded(this@GameActivity, core)) {
                CoreClient.localFile(this@GameActivity, core)
            } else {
                status.text = "Getting the $core core…"
                when (val r = withContext(Dispatchers.IO) { CoreClient.download(this@GameActivity, core) }) {
                    is CoreClient.DownloadResult.Ok -> r.file
                    is CoreClient.DownloadResult.Error -> return@launch fail("Couldn't get the $core core: ${r.message}")
                }
            }
            val game = intent.getStringExtra(EXTRA_PATH)?.let(::File)
                ?: withContext(Dispatchers.IO) { copyGame() }
                ?: return@launch fail("Couldn't read $name.")
            val dirs = listOf("system", "saves").map { File(filesDir, it).apply { mkdirs() }.absolutePath }
            val view = GLRetroView(this@GameActivity, GLRetroViewData().apply {
                coreFilePath = coreFile.absolutePath
                gameFilePath = game.absolutePath
                systemDirectory = dirs[0]
                savesDirectory = dirs[1]
                shader = RetroVideo.shader(this@GameActivity)
                viewportAlignment = ViewportAlignment.CENTER
            })
            root.removeAllViews()
            root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            retroView = view
        }
    }

    private fun fail(msg: String) {
        status.text = msg
        UiKit.styleState(status, UiKit.State.ERROR)
    }

    /** Copies the picked Uri and its companions side by side under their display names. */
    private fun copyGame(): File? = try {
        val uri = intent.getParcelableExtra<Uri>(EXTRA_URI) ?: throw IllegalStateException()
        val dir = File(cacheDir, "game").apply { deleteRecursively(); mkdirs() }
        val companions = intent.getParcelableArrayListExtra<Uri>(EXTRA_COMPANIONS).orEmpty()
        (listOf(uri) + companions).map { u ->
            File(dir, RomStore.displayName(this, u)).also { f ->
                contentResolver.openInputStream(u)!!.use { input -> f.outputStream().use { input.copyTo(it) } }
            }
        }.first()
    } catch (_: Exception) {
        null
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val v = retroView
        if (v == null || event.keyCode == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
        v.sendKeyEvent(event.action, event.keyCode)
        return true
    }

    companion object {
        private const val EXTRA_CORE = "core"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_PATH = "path"
        private const val EXTRA_URI = "uri"
        private const val EXTRA_COMPANIONS = "companions"

        fun intentForPath(ctx: Context, core: String, name: String, path: String) =
            Intent(ctx, GameActivity::class.java)
                .putExtra(EXTRA_CORE, core).putExtra(EXTRA_NAME, name).putExtra(EXTRA_PATH, path)

        fun intent(ctx: Context, core: String, name: String, uri: Uri, companions: List<Uri> = emptyList()) =
            Intent(ctx, GameActivity::class.java)
                .putExtra(EXTRA_CORE, core).putExtra(EXTRA_NAME, name).putExtra(EXTRA_URI, uri)
                .putParcelableArrayListExtra(EXTRA_COMPANIONS, ArrayList(companions))
    }
}
