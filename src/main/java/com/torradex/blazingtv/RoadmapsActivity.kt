/*
 * Shows a grid of franchise cards fetched with RoadmapClient.list, and when a card is clicked,
 * swaps to a detail view filled from RoadmapClient.one. Both views sit in one FrameLayout and only
 * their visibility changes; back returns from the detail view to the index. openFranchise builds
 * the detail widgets first and keeps them in fields, so the fetch coroutine can fill them when the
 * data arrives. Entry posters are queued in pendingArt. syncWindow loads them only once their
 * section comes near the visible part of the scroller, and it runs on every scroll and once after
 * the first render.
 */
package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/* Franchise Roadmaps: an index grid of franchises, and for each franchise a
 * detail view listing its entries chapter by chapter in release order. */
class RoadmapsActivity : AppCompatActivity() {

    /**
     * The last result of RoadmapClient.list; renderGrid builds one card per element, in this
     * order.
     */
    private var cards: List<RoadmapClient.Card> = emptyList()

    private lateinit var root: FrameLayout
    private lateinit var indexView: LinearLayout
    private lateinit var detailView: LinearLayout
    private lateinit var status: TextView
    private lateinit var grid: LinearLayout

    // Detail-view widgets, built once per open and refilled.
    private var stack: LinearLayout? = null
    /**
     * Replaced on every openFranchise; syncWindow and the first-row focus listeners read whichever
     * scroller is current.
     */
    private var scroller: WindowScrollView? = null
    private var oneName: TextView? = null
    private var oneAbout: TextView? = null
    private var oneStats: TextView? = null
    private var oneStatus: TextView? = null
    private var oneArt: ImageView? = null
    /**
     * The fetch started by the latest openFranchise; it is kept so the next open can cancel it.
     */
    private var detailJob: Job? = null

    /**
     * Colours are ARGB strings, so the first byte after # is the alpha.
     */
    private val cBg = Color.parseColor("#FF0A0A0B")
    private val cSurface = Color.parseColor("#FF141416")
    private val cBorder = Color.argb(20, 255, 255, 255)
    private val cText = Color.parseColor("#FFFFFFFF")
    private val cMuted = Color.parseColor("#99FFFFFF")
    private val cFaint = Color.parseColor("#59FFFFFF")
    private val cAccentSoft = Color.parseColor("#1FFF3D47")
    private val cScrim = Color.parseColor("#CC0A0A0B")

    // Posters waiting to be loaded until their section nears the visible area.
    private val pendingArt = mutableListOf<PendingArt>()

    /**
     * section is the index of the chapter's view among stack's children, which syncWindow looks up
     * with getChildAt.
     */
    private class PendingArt(val view: ImageView, val url: String, val section: Int)

    /**
     * detailView is added after indexView, so it draws on top; it starts GONE, so only the index
     * shows at first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        root = FrameLayout(this).also { UiKit.styleScreen(it) }
        indexView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(GUTTER), dp(28), dp(GUTTER), 0)
        }
        detailView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        root.addView(indexView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(detailView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)

        // Must run before loadIndex, which writes to the lateinit status and grid views that this
        // call creates.
        buildIndexShell()
        loadIndex()
    }

    /**
     * Clears indexView first, so calling it again rebuilds the header and replaces status and
     * grid.
     */
    private fun buildIndexShell() {
        indexView.removeAllViews()

        val title = TextView(this).apply {
            text = "Franchise Roadmaps"
            UiKit.styleScreenTitle(this, true)
        }
        indexView.addView(title)

        val sub = TextView(this).apply {
            text = "Every film and series in a universe, in the order worth watching them."
            UiKit.styleBody(this)
        }
        indexView.addView(sub)

        status = TextView(this).apply {
            text = "Loading roadmaps…"
            UiKit.styleState(this, UiKit.State.LOADING)
        }
        indexView.addView(
            status,
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = dp(10)
                bottomMargin = dp(14)
            },
        )

        grid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(this).apply {
            addView(grid)
            clipToPadding = false
            setPadding(0, 0, 0, dp(56))
            isVerticalScrollBarEnabled = false
        }
        // Height 0 with weight 1 gives the scroll view all the height left below the title,
        // subtitle and status lines.
        indexView.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    }

    private fun loadIndex() {
        // The fetch runs on the IO dispatcher, off the main thread.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { RoadmapClient.list() }
            cards = result
            // Any empty result, from a failed fetch or an empty list, shows the error text and
            // leaves the grid unbuilt.
            if (result.isEmpty()) {
                UiKit.styleState(status, UiKit.State.ERROR)
                status.text = "Roadmaps could not load. Check the network and try again."
                return@launch
            }
            UiKit.styleState(status, UiKit.State.EMPTY)
            status.text = "${result.size} franchises"
            renderGrid()
        }
    }

    /**
     * Cards go into rows of three, with a new row at indices 0, 3, 6 and so on. Each card has
     * width 0 and weight 1, so a short last row stretches its cards: with 7 cards, the seventh
     * fills its row alone.
     */
    private fun renderGrid() {
        grid.removeAllViews()
        var row: LinearLayout? = null
        cards.forEachIndexed { i, c ->
            if (i % 3 == 0) {
                row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                grid.addView(
                    row,
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(16) },
                )
            }
            val card = franchiseCard(c)
            row?.addView(
                card,
                LinearLayout.LayoutParams(0, dp(190), 1f).apply {
                    // Only the first two columns get a right margin, so the gaps sit between cards
                    // and not at the row's end.
                    if (i % 3 != 2) rightMargin = dp(12)
                },
            )
            // Posted so focus is requested after the card is attached and laid out.
            if (i == 0) card.post { card.requestFocus() }
        }
    }

    /**
     * Stacks three layers in a rounded frame: the backdrop, a dark gradient, and the name and
     * caption pinned to the bottom.
     */
    private fun franchiseCard(c: RoadmapClient.Card): View {
        val box = FrameLayout(this).apply {
            isFocusable = true
            isClickable = true
            clipToOutline = true
            // The outline is computed from the view's current size, so the rounded clip follows
            // whatever size layout gives the card.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, o: Outline) {
                    o.setRoundRect(0, 0, v.width, v.height, dp(16).toFloat())
                }
            }
            background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(Colors.BG_RAISED)
            }
            setOnClickListener { openFranchise(c) }
        }

        // Backdrop fills the card; the text sits on the dark end of its fade.
        val art = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            alpha = 0.78f
        }
        art.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // With no art URL the image stays empty and the BG_RAISED background shows through.
        c.art?.let { ImageLoader.into(it, art, R.drawable.card_placeholder) }
        box.addView(art)

        val fade = View(this).apply {
            // Runs from transparent at the top to nearly opaque dark at the bottom, under the
            // bottom-aligned text.
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0x00000000, 0xB00A0A0B.toInt(), 0xF20A0A0B.toInt()),
            )
        }
        fade.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        box.addView(fade)

        val text = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(14))
        }
        text.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
        }
        text.addView(
            TextView(this).apply {
                this.text = c.name
                maxLines = 1
                UiKit.styleSectionTitle(this)
            },
        )
        text.addView(
            TextView(this).apply {
                this.text = c.caption()
                maxLines = 1
                UiKit.styleMeta(this)
            },
        )
        box.addView(text)

        UiKit.applyCardFocus(box)
        return box
    }

    /**
     * The order matters: header() sets oneArt, oneName, oneAbout and oneStats, and oneStatus and
     * stack are created here, all before the coroutine that fills them is launched.
     */
    private fun openFranchise(c: RoadmapClient.Card) {
        detailView.removeAllViews()
        detailView.visibility = View.VISIBLE
        indexView.visibility = View.GONE
        // Posters queued for a previous franchise point at views just removed, so the queue is
        // emptied.
        pendingArt.clear()

        detailView.addView(header(c), LinearLayout.LayoutParams(MATCH_PARENT, dp(144)))

        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        oneStatus = TextView(this).apply {
            text = "Loading ${c.name}…"
            UiKit.styleState(this, UiKit.State.LOADING)
        }
        body.addView(
            oneStatus,
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { bottomMargin = dp(12) },
        )
        stack = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(stack, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        scroller = WindowScrollView(this).apply {
            addView(body)
            clipToPadding = false
            setPadding(dp(GUTTER), dp(16), dp(GUTTER), dp(40))
            isVerticalScrollBarEnabled = false
            // Each scroll change re-checks which queued posters have come near the viewport.
            onScroll = { syncWindow() }
        }
        detailView.addView(
            scroller,
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f),
        )

        // A fetch for a franchise opened earlier is dropped, so it cannot fill this one's views.
        detailJob?.cancel()
        detailJob = lifecycleScope.launch {
            val one = withContext(Dispatchers.IO) { RoadmapClient.one(c.slug) }
            // A null result or one with no chapters leaves the error text; the header keeps the
            // card's name, overview and caption.
            if (one == null || one.chapters.isEmpty()) {
                oneStatus?.apply {
                    UiKit.styleState(this, UiKit.State.ERROR)
                    text = "This roadmap could not be loaded."
                }
                return@launch
            }
            oneStatus?.visibility = View.GONE
            // Blank fields from the detail fall back to the card's values, which the header
            // already shows.
            oneName?.text = one.name.ifBlank { c.name }
            oneAbout?.text = one.overview.ifBlank { c.overview }
            oneStats?.text = one.stats
            // oneArt was set by header() earlier in this same openFranchise, before the launch.
            one.backdrop?.let { ImageLoader.into(it, oneArt!!) }
            renderSections(one)
        }
    }

    /**
     * The caller fixes the height at 144dp; children are placed by absolute margins (name at 40,
     * overview at 75, stats at 109, divider at 138) over a dimmed backdrop.
     */
    private fun header(c: RoadmapClient.Card): View {
        val box = FrameLayout(this).apply { setBackgroundColor(cBg) }

        oneArt = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            alpha = 0.22f
        }
        oneArt!!.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        box.addView(oneArt)

        box.addView(
            View(this).apply {
                // A translucent dark layer over the 22%-alpha art keeps the text readable.
                setBackgroundColor(0xB00A0A0B.toInt())
            }.apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) },
        )

        oneName = TextView(this).apply {
            text = c.name
            setTextColor(cText)
            textSize = 26f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            includeFontPadding = false
            maxLines = 1
        }
        box.addView(oneName, FrameLayout.LayoutParams(dp(720), WRAP_CONTENT).apply {
            leftMargin = dp(GUTTER); topMargin = dp(40)
        })

        oneAbout = TextView(this).apply {
            text = c.overview
            setTextColor(cMuted)
            textSize = 12f
            includeFontPadding = false
            maxLines = 2
        }
        box.addView(oneAbout, FrameLayout.LayoutParams(dp(700), WRAP_CONTENT).apply {
            leftMargin = dp(GUTTER); topMargin = dp(75)
        })

        oneStats = TextView(this).apply {
            text = c.caption()
            setTextColor(cFaint)
            textSize = 11f
            includeFontPadding = false
            maxLines = 1
        }
        box.addView(oneStats, FrameLayout.LayoutParams(dp(700), WRAP_CONTENT).apply {
            leftMargin = dp(GUTTER); topMargin = dp(109)
        })

        // Entries are shown in release order; this label says so.
        box.addView(
            orderIndicator(),
            FrameLayout.LayoutParams(dp(102), dp(24)).apply {
                // Left margin 813 plus width 102 ends at 915, which is GUTTER 45 plus the 870dp
                // divider, so the label lines up with the divider's right end.
                leftMargin = dp(813); topMargin = dp(104)
            },
        )

        // Divider under the header.
        box.addView(
            View(this).apply { setBackgroundColor(cBorder) },
            FrameLayout.LayoutParams(dp(870), dp(1)).apply {
                leftMargin = dp(GUTTER); topMargin = dp(138)
            },
        )
        return box
    }

    /**
     * A 102x24 bordered pill holds a centred 98x20 label, leaving a 2dp ring on each side between
     * the stroke and the tinted fill.
     */
    private fun orderIndicator(): View {
        val box = FrameLayout(this).apply {
            isFocusable = false
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(0xB3141416.toInt())
                setStroke(dp(1), cBorder)
            }
        }
        box.addView(
            TextView(this).apply {
                text = "Release order"
                setTextColor(cText)
                textSize = 10f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                includeFontPadding = false
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    cornerRadius = dp(10).toFloat()
                    setColor(cAccentSoft)
                }
            },
            FrameLayout.LayoutParams(dp(98), dp(20)).apply { gravity = Gravity.CENTER },
        )
        return box
    }

    /**
     * Each chapter becomes one child of stack, in chapter order, so its index matches the
     * sectionIndex that entryCard stores in PendingArt.
     */
    private fun renderSections(one: RoadmapClient.Detail) {
        // Returns without drawing if no detail view has been built yet.
        val col = stack ?: return
        col.removeAllViews()
        var firstCard: View? = null

        one.chapters.forEachIndexed { sIdx, ch ->
            val section = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            col.addView(
                section,
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    if (sIdx > 0) topMargin = dp(20)
                },
            )

            section.addView(
                TextView(this).apply {
                    text = ch.name
                    setTextColor(cText)
                    textSize = 15f
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    includeFontPadding = false
                    maxLines = 1
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
            )
            section.addView(
                TextView(this).apply {
                    text = ch.subline()
                    setTextColor(cFaint)
                    textSize = 10f
                    includeFontPadding = false
                    maxLines = 1
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(3) },
            )
            section.addView(
                View(this).apply { setBackgroundColor(cBorder) },
                LinearLayout.LayoutParams(dp(870), dp(1)).apply {
                    topMargin = dp(6); bottomMargin = dp(8)
                },
            )

            // Entries wrap into rows of COLS; with 13 entries, rows start at indices 0, 6 and 12.
            var row: LinearLayout? = null
            ch.entries.forEachIndexed { eIdx, e ->
                if (eIdx % COLS == 0) {
                    row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                    section.addView(
                        row,
                        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                            if (eIdx > 0) topMargin = dp(GAP)
                        },
                    )
                }
                // The first COLS entries of a chapter form its first row and get the
                // scroll-to-section focus handling.
                val card = entryCard(e, sIdx, eIdx < COLS, section)
                row?.addView(
                    card,
                    LinearLayout.LayoutParams(dp(ENTRY_W), dp(ENTRY_H)).apply {
                        // Six 138dp cards with five 8dp gaps take 868dp, just inside the 870dp
                        // divider above them.
                        if (eIdx % COLS != COLS - 1) rightMargin = dp(GAP)
                    },
                )
                // Keeps the first entry of the first chapter that has any entries.
                if (firstCard == null) firstCard = card
            }
        }

        // Posted so layout has run: the focus lands on a placed view, and syncWindow sees real
        // section positions and scroller height, loading the first visible posters without waiting
        // for a scroll.
        firstCard?.post {
            firstCard?.requestFocus()
            syncWindow()
        }
    }

    /**
     * Builds a fixed-size card: a rounded poster with a position badge and an optional TV tag,
     * then the title and caption lines below it.
     */
    private fun entryCard(
        e: RoadmapClient.Entry,
        sectionIndex: Int,
        firstRow: Boolean,
        section: View,
    ): View {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            isFocusable = true
            isClickable = true
            setOnClickListener {
                // Only playable entries open DetailActivity; others show a toast and go nowhere.
                if (e.playable) {
                    startActivity(DetailActivity.intent(this@RoadmapsActivity, e.meta))
                } else {
                    // Without an IMDb id the title cannot be opened; say why.
                    Toast.makeText(
                        this@RoadmapsActivity,
                        "${e.meta.name} has no IMDb id yet, so it cannot be opened.",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }

        val poster = FrameLayout(this).apply {
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, o: Outline) {
                    o.setRoundRect(0, 0, v.width, v.height, dp(10).toFloat())
                }
            }
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(cSurface)
            }
            // Unplayable entries are dimmed.
            if (!e.playable) alpha = 0.45f
        }
        val img = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The placeholder stays until syncWindow loads the queued poster; an entry with no
            // poster URL is never queued and keeps it.
            setImageResource(R.drawable.card_placeholder)
        }
        img.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        poster.addView(img)
        e.meta.poster?.let { pendingArt.add(PendingArt(img, it, sectionIndex)) }

        // Order badge sits inside the poster frame, so every poster keeps the
        // same width and height.
        poster.addView(
            TextView(this).apply {
                text = e.pos.toString()
                setTextColor(cText)
                textSize = 10f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                includeFontPadding = false
                gravity = Gravity.CENTER
                minWidth = dp(18)
                setPadding(dp(4), 0, dp(4), 0)
                background = GradientDrawable().apply {
                    cornerRadius = dp(9).toFloat()
                    setColor(cScrim)
                }
            },
            FrameLayout.LayoutParams(WRAP_CONTENT, dp(18)).apply {
                // The position badge sits at the top left; the TV tag below goes at the bottom
                // left, so the two do not overlap.
                gravity = Gravity.TOP or Gravity.START
                leftMargin = dp(4); topMargin = dp(4)
            },
        )

        if (e.isSeries) {
            poster.addView(
                TextView(this).apply {
                    text = "TV"
                    setTextColor(cText)
                    textSize = 9f
                    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    includeFontPadding = false
                    letterSpacing = 0.08f
                    gravity = Gravity.CENTER
                    setPadding(dp(5), 0, dp(5), 0)
                    background = GradientDrawable().apply {
                        cornerRadius = dp(3).toFloat()
                        setColor(cScrim)
                    }
                },
                FrameLayout.LayoutParams(WRAP_CONTENT, dp(14)).apply {
                    gravity = Gravity.BOTTOM or Gravity.START
                    leftMargin = dp(4); bottomMargin = dp(4)
                },
            )
        }
        // The poster is 207dp tall inside a 245dp card, leaving 38dp for the title and caption
        // lines.
        box.addView(poster, LinearLayout.LayoutParams(dp(ENTRY_W), dp(POSTER_H)))

        box.addView(
            TextView(this).apply {
                text = e.meta.name
                setTextColor(cMuted)
                textSize = 13f
                includeFontPadding = false
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(7) },
        )
        box.addView(
            TextView(this).apply {
                text = e.caption
                setTextColor(cFaint)
                textSize = 10f
                includeFontPadding = false
                maxLines = 1
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(1) },
        )

        UiKit.applyCardFocus(box)

        // Focus on a first-row card scrolls its section to the top.
        if (firstRow) {
            // Whatever focus listener was installed earlier is kept and called first, so its
            // behaviour still runs.
            val prior = box.onFocusChangeListener
            box.setOnFocusChangeListener { v, has ->
                prior?.onFocusChange(v, has)
                if (has) {
                    // Adds stack's offset inside the scrolled body to the section's offset inside
                    // stack, giving the section's top in scroll coordinates.
                    val y = (stack?.top ?: 0) + section.top
                    // Posted so the scroll runs after the focus change has been handled.
                    scroller?.post { scroller?.smoothScrollTo(0, y) }
                }
            }
        }
        return box
    }

    /* Loads the pending posters of sections lying within the visible part of
     * the scroller, widened by a margin above and below. */
    private fun syncWindow() {
        // The window runs from 120dp above the viewport to 240dp below its bottom. For example, at
        // scrollY 0 with a 600dp-high scroller it covers -120 to 840, so a section starting at 900
        // keeps its posters queued.
        val sc = scroller ?: return
        val col = stack ?: return
        if (pendingArt.isEmpty()) return
        val top = sc.scrollY - dp(120)
        val bottom = sc.scrollY + sc.height + dp(240)
        val done = mutableListOf<PendingArt>()
        for (p in pendingArt) {
            val sec = col.getChildAt(p.section) ?: continue
            // Puts the section in the same coordinates as scrollY: stack's offset in the body plus
            // the section's offset in stack.
            val y = col.top + sec.top
            // A section is skipped only when it lies wholly above or wholly below the window;
            // partial overlap still loads.
            if (y + sec.height < top || y > bottom) continue
            ImageLoader.into(p.url, p.view, R.drawable.card_placeholder)
            done.add(p)
        }
        // Loaded entries are removed after the loop, not while iterating, so the list is not
        // changed during the for loop.
        pendingArt.removeAll(done)
    }

    /**
     * In the detail view, back switches to the index and empties the poster queue; only from the
     * index does it leave the activity.
     */
    override fun onBackPressed() {
        if (detailView.visibility == View.VISIBLE) {
            detailView.visibility = View.GONE
            indexView.visibility = View.VISIBLE
            pendingArt.clear()
            // The grid's first child is a row, so focus is asked of that row and not of a card
            // directly.
            grid.getChildAt(0)?.requestFocus()
            return
        }
        super.onBackPressed()
    }

    /**
     * Converts dp to pixels and truncates: at density 1.5, 45dp becomes 67px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /* A ScrollView that reports its own scrolling through onScroll. */
    private class WindowScrollView(context: Context) : ScrollView(context) {
        // Called after every scroll change, once the base class has handled it.
        var onScroll: (() -> Unit)? = null
        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)
            onScroll?.invoke()
        }
    }

    /**
     * Sizes are in dp and pass through dp() before use; ENTRY_H is POSTER_H plus room for the two
     * text lines.
     */
    companion object {
        private const val GUTTER = 45
        private const val COLS = 6
        private const val GAP = 8
        private const val ENTRY_W = 138
        private const val POSTER_H = 207
        private const val ENTRY_H = 245

        fun intent(ctx: Context) =
            Intent(ctx, RoadmapsActivity::class.java)
    }
}
