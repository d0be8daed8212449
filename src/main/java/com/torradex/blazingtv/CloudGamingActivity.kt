/*
 * Hosts a cloud-gaming web client in a full-screen WebView, with a status line laid over it.
 * onCreate reads the URL and label from the intent extras, falling back to defaults, then builds
 * the view tree and starts the load. The WebViewClient callbacks share the status view: a finished
 * page hides it, and a main-frame error shows it again as an error. BACK is routed into the page
 * history first. The companion intent helper builds the launching Intent with the extras onCreate
 * expects.
 */
package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Full-screen WebView onto a cloud-gaming service (GeForce NOW / Xbox
 * Cloud Gaming). A desktop User-Agent is sent, and JavaScript, DOM storage
 * and database storage are enabled for the web client.
 */
class CloudGamingActivity : AppCompatActivity() {

    /**
     * Both fields are set in onCreate; dispatchKeyEvent and onDestroy assume web exists.
     */
    private lateinit var web: WebView
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras fall back to GeForce NOW and a generic label, so a bare Intent still
        // opens something.
        val url = intent.getStringExtra(EXTRA_URL) ?: GEFORCE_NOW
        val label = intent.getStringExtra(EXTRA_LABEL) ?: "Cloud Gaming"

        val root = FrameLayout(this).also { UiKit.styleScreen(it) }
        val statusView = TextView(this).apply {
            text = "Loading $label…"
            UiKit.styleState(this, UiKit.State.LOADING)
        }
        // status must be assigned before the WebView clients are created, because their callbacks
        // read this field.
        status = statusView

        web = WebView(this).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // Lets game and video media start without a tap on the page.
                mediaPlaybackRequiresUserGesture = false
                userAgentString = DESKTOP_UA
                cacheMode = WebSettings.LOAD_DEFAULT
                loadWithOverviewMode = true
                useWideViewPort = true
            }
            // Forward the page's console messages to logcat.
            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                    Log.i(LOG_TAG, "console: ${m.message()}")
                    // Returning true marks the message as handled, so it is logged here only.
                    return true
                }
            }
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, loadedUrl: String?) {
                    status.visibility = View.GONE
                    Log.i(LOG_TAG, "loaded: $loadedUrl")
                }
                override fun onReceivedError(
                    view: WebView?, req: WebResourceRequest?, err: WebResourceError?,
                ) {
                    // Only main-frame failures change the status, so failed subresources such as
                    // images or scripts leave the page as it is.
                    if (req?.isForMainFrame == true) {
                        // WebResourceError.getDescription needs API 23, so older devices show the
                        // message without a reason.
                        val reason = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            err?.description?.toString().orEmpty() else ""
                        status.visibility = View.VISIBLE
                        UiKit.styleState(status, UiKit.State.ERROR)
                        status.text = "Couldn't load $label. $reason"
                        Log.w(LOG_TAG, "error: $reason")
                    }
                }
            }
        }
        root.addView(web, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        // The status view is added after the WebView, so the FrameLayout draws it on top.
        root.addView(statusView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            // This insets the status view 48dp at the sides and 28dp from the top, with no bottom
            // margin.
            setMargins(UiKit.dp(statusView, 48), UiKit.dp(statusView, 28), UiKit.dp(statusView, 48), 0)
        })

        setContentView(root)
        // The load starts only after the view tree is in place, so the client callbacks always
        // find status attached.
        web.loadUrl(url)
    }

    /** BACK goes back in the embedded page before leaving the activity. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The check acts on key release; if the page has no history, the event falls through to
        // the default BACK handling, which leaves the activity.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            if (web.canGoBack()) {
                web.goBack()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity tears down, which releases its page and
        // media.
        web.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_LABEL = "label"
        const val GEFORCE_NOW = "https://play.geforcenow.com/"
        const val XBOX_CLOUD = "https://www.xbox.com/play"

        // Desktop Chrome on Linux.
        private const val DESKTOP_UA =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/138.0.0.0 Safari/537.36"

        const val LOG_TAG = "BlazingCloudGaming"

        /**
         * Callers should use this builder so the extras match the keys that onCreate reads.
         */
        fun intent(ctx: Context, url: String, label: String): Intent =
            Intent(ctx, CloudGamingActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_LABEL, label)
    }
}
