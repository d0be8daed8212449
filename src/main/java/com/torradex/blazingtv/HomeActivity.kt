package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher: home rows ([HomeFragment]) under the [NavBarView], a busy overlay while a
 * stream resolves, and the "who's watching" chooser in the drawer.
 */
class HomeActivity : FragmentActivity() {

    private lateinit var nav: NavBarView
    private lateinit var drawer: FrameLayout
    private val home get() = supportFragmentManager.findFragmentById(R.id.home_container) as? HomeFragment
    private var unlocking: ProfileClient.Profile? = null

    private val pinVerify = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val p = unlocking ?: return@registerForActivityResult
        unlocking = null
        if (r.resultCode != RESULT_OK) return@registerForActivityResult
        // Choosing first: setActiveProfile drops any unlock.
        choose(p)
        ProfileClient.activateVerifiedUnlock(r.data?.getStringExtra("unlockToken"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        drawer = findViewById(R.id.drawer_host)!!
        nav = NavBarView(this).apply { onPick = ::open }
        findViewById<FrameLayout>(R.id.nav_host)!!.addView(nav)
        nav.build(ProfileClient.activeProfile?.isKids == false)
        if (savedInstanceState == null) showChooser()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_SWITCH_PROFILE, false)) showChooser()
    }

    /** Shows the busy overlay with [text] while a stream resolves. */
    fun setBusy(busy: Boolean, text: String) {
        findViewById<TextView>(R.id.busy_text)!!.text = text
        findViewById<View>(R.id.busy_host)!!.visibility = if (busy) View.VISIBLE else View.GONE
    }

    private fun open(d: NavBarView.Dest) {
        startActivity(when (d) {
            NavBarView.Dest.MOVIES, NavBarView.Dest.HOME -> { home?.view?.requestFocus(); return }
            NavBarView.Dest.SEARCH -> Intent(this, SearchActivity::class.java)
            NavBarView.Dest.LIBRARY -> Intent(this, ListsActivity::class.java)
            NavBarView.Dest.SHOWS -> Intent(this, BrowseActivity::class.java).putExtra("browseType", "series")
            NavBarView.Dest.ROADMAPS -> RoadmapsActivity.intent(this)
            NavBarView.Dest.LIVE -> Intent(this, LiveTvActivity::class.java)
            NavBarView.Dest.READING -> MangaActivity.browseIntent(this)
            NavBarView.Dest.GAMES -> RetroGamesActivity.intent(this)
            NavBarView.Dest.ADDONS -> AddonStoreActivity.intent(this)
            NavBarView.Dest.SETTINGS -> Intent(this, MainActivity::class.java)
        })
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val h = home
        if (event.action == KeyEvent.ACTION_DOWN && drawer.visibility != View.VISIBLE && h != null) {
            val inBar = nav.hasFocusInBar()
            when {
                event.keyCode == KeyEvent.KEYCODE_DPAD_UP && !inBar && h.selectedPosition <= 0 -> {
                    nav.focusCurrent(); return true
                }
                event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && inBar -> { h.view?.requestFocus(); return true }
                event.keyCode == KeyEvent.KEYCODE_MENU && !inBar -> {
                    h.hideSelectedRow()?.let {
                        Toast.makeText(this, "Hid \"$it\". Restore it in Settings.", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // ---- Who's watching ----

    private fun showDrawer(on: Boolean) {
        drawer.visibility = if (on) View.VISIBLE else View.GONE
        val rest = if (on) View.INVISIBLE else View.VISIBLE
        findViewById<View>(R.id.nav_host)!!.visibility = rest
        findViewById<View>(R.id.home_container)!!.visibility = rest
    }

    /** Clears the drawer and returns its column, titled "Who's watching?". */
    private fun page(): LinearLayout {
        drawer.removeAllViews()
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            UiKit.styleScreen(this)
        }
        drawer.addView(col, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        col.addView(TextView(this).apply {
            text = "Who's watching?"; gravity = Gravity.CENTER; UiKit.styleScreenTitle(this, showBar = false)
        })
        return col
    }

    private fun LinearLayout.say(msg: String, state: UiKit.State) =
        addView(TextView(context).apply { text = msg; UiKit.styleState(this, state) })

    private fun LinearLayout.button(label: String, tone: UiKit.Tone = UiKit.Tone.SECONDARY, onClick: () -> Unit) =
        Button(context).also {
            it.text = label
            it.setOnClickListener { onClick() }
            UiKit.styleButton(it, tone)
            addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(12) })
        }

    private fun showChooser() {
        showDrawer(true)
        page().say("Loading profiles…", UiKit.State.LOADING)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { ProfileClient.listProfiles(this@HomeActivity) }
            val col = page()
            when (result) {
                is ProfileClient.ListResult.Ok -> {
                    val stored = getSharedPreferences("blazing", MODE_PRIVATE).getString("activeProfileId", null)
                    val row = LinearLayout(this@HomeActivity).apply { gravity = Gravity.CENTER_HORIZONTAL }
                    col.addView(row)
                    var focus: View? = null
                    for (p in result.profiles) {
                        val tile = profileTile(p)
                        row.addView(tile)
                        if (p.id == stored || focus == null) focus = tile.getChildAt(0)
                    }
                    if (result.profiles.isEmpty()) col.say("No profiles on this device yet.", UiKit.State.EMPTY)
                    focus?.requestFocus()
                }
                is ProfileClient.ListResult.PendingApproval -> {
                    col.say("This device is waiting for approval.\nDevice id: ${result.deviceId}", UiKit.State.EMPTY)
                    col.button("Try again", UiKit.Tone.PRIMARY) { showChooser() }.requestFocus()
                }
                ProfileClient.ListResult.Unreachable -> {
                    col.say("Couldn't reach the profile server.", UiKit.State.ERROR)
                    col.button("Try again", UiKit.Tone.PRIMARY) { showChooser() }.requestFocus()
                    col.button("Continue as ${ProfileClient.localDefaultProfile().name}") {
                        choose(ProfileClient.localDefaultProfile())
                    }
                }
            }
        }
    }

    /** Avatar card (chooses the profile) and, for an adult-allowed profile, the unlock button. */
    private fun profileTile(p: ProfileClient.Profile) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(16), dp(24), dp(16), 0)
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isFocusable = true
            isClickable = true
            setOnClickListener { choose(p) }
            addView(ImageView(context).apply {
                setImageDrawable(AvatarArt.forProfile(context, p.id, p.name, p.avatar, p.isKids, dp(120)))
            })
            addView(TextView(context).apply { text = p.name; gravity = Gravity.CENTER; UiKit.styleBody(this) })
            UiKit.applyCardFocus(this)
        }
        addView(card)
        if (p.allowAdult && !p.isKids) button("Unlock adult titles", UiKit.Tone.QUIET) {
            unlocking = p
            pinVerify.launch(PinActivity.intent(this@HomeActivity, p.id, p.name))
        }
    }

    private fun choose(p: ProfileClient.Profile) {
        ProfileClient.setActiveProfile(this, p)
        page().say("Loading ${p.name}…", UiKit.State.LOADING)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                Progress.syncFromFleet(this@HomeActivity, p.id)
                ListsClient.refresh(this@HomeActivity)
            }
            showDrawer(false)
            nav.build(!p.isKids)
            // A fresh fragment loads the rows for the new profile.
            supportFragmentManager.beginTransaction().replace(R.id.home_container, HomeFragment()).commit()
        }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val EXTRA_SWITCH_PROFILE = "switchProfile"

        /** Brings Home back to the front with the "who's watching" chooser open. */
        fun switchProfileIntent(ctx: Context): Intent = Intent(ctx, HomeActivity::class.java)
            .putExtra(EXTRA_SWITCH_PROFILE, true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
}
