/*
 * Builds the browser's chrome as plain views. The root holds a top bar with the bookmark button,
 * address field and refresh button, then a content frame, then a bottom navigation bar. It also
 * builds a home panel with a search field and a menu dialog. Callers push state in through
 * navigation, bookmarkSaved and showAddress, and user actions go out through the constructor
 * callbacks. Scrolling hides the bars through the calls beginScrollGesture, then onPageScroll,
 * then endScrollGesture, and the hide or show decision is held until the gesture ends.
 */
package com.zenvano.browser

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.abs

/**
 * When onScreenshot is null, no screenshot button is created. Every other callback is wired to
 * exactly one control.
 */
internal class BrowserChrome(
    private val activity: Activity,
    onSubmit: (String) -> Unit,
    onSearch: (String) -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onRefresh: () -> Unit,
    onHome: () -> Unit,
    onBookmark: () -> Unit,
    onMenu: () -> Unit,
    onScreenshot: (() -> Unit)? = null,
) {
    private val ink = 0xFF071D2B.toInt()
    private val muted = 0xFF526570.toInt()
    private val surface = 0xFFF3F7F8.toInt()
    /**
     * Its children are added in init in this order: the wrapped top bar, content with weight, then
     * the wrapped bottom bar.
     */
    val root = Ui.vertical(activity)
    val content = FrameLayout(activity).apply { setBackgroundColor(Color.WHITE) }
    /**
     * Select-all on focus lets typing replace the shown URL. Submit passes the raw text,
     * unvalidated, to onSubmit.
     */
    val address = field("URL または検索", EditorInfo.IME_ACTION_GO).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        setSelectAllOnFocus(true)
        setOnEditorActionListener { _, action, event ->
            if (action.submitted(EditorInfo.IME_ACTION_GO, event)) {
                onSubmit(text.toString()); true
            } else false
        }
    }
    private val bookmark = icon("bookmark", "ブックマークを追加", onBookmark)
    private val topBar = LinearLayout(activity)
    private val bottomBar = LinearLayout(activity)
    private val back = icon("back", "戻る", onBack)
    private val forward = icon("forward", "進む", onForward)
    /**
     * A null value here is dropped by listOfNotNull in init and skipped by navigation.
     */
    private val screenshot = onScreenshot?.let { icon("shot", "スクリーンショット", it) }
    private val refresh = icon("refresh", "更新", onRefresh)
    val homePanel = home(onSearch)
    /**
     * A null value means no change has been decided in the current gesture. True means hide and
     * false means show, applied by endScrollGesture.
     */
    private var pendingHidden: Boolean? = null
    /**
     * Holds -1, 0 or 1 from compareTo. scrollTravel counts pixels moved since the direction last
     * changed.
     */
    private var scrollDirection = 0
    private var scrollTravel = 0

    internal var controlsHidden = false
        private set

    init {
        // Lets releaseInput pull focus onto the root, away from the address field, in touch mode.
        root.isFocusableInTouchMode = true
        topBar.gravity = Gravity.CENTER_VERTICAL
        topBar.setPadding(dp(4), dp(4), dp(4), dp(4))
        topBar.addView(bookmark, LinearLayout.LayoutParams(dp(48), dp(52)))
        topBar.addView(address, LinearLayout.LayoutParams(0, dp(48), 1f))
        topBar.addView(refresh, LinearLayout.LayoutParams(dp(48), dp(52)))

        // Equal weights split the bar evenly among four buttons, or five when screenshot exists.
        listOfNotNull(back, forward, icon("home", "ホーム", onHome), screenshot,
            icon("more", "メニュー", onMenu)).forEach {
            bottomBar.addView(it, LinearLayout.LayoutParams(0, dp(52), 1f))
        }

        // capped() wraps the bar in a FrameLayout. setControlsHidden relies on this parent, so
        // both bars must be added through capped().
        root.addView(topBar.capped())
        root.addView(content, Ui.weight())
        root.addView(bottomBar.capped())
        // Focusing the address field while the bars are hidden brings them back, so the field is
        // never edited out of sight.
        address.setOnFocusChangeListener { _, focused ->
            if (focused) revealControls()
        }
    }

    /**
     * Resets travel and any earlier decision, so each gesture is judged on its own.
     */
    fun beginScrollGesture() {
        pageScrolling = true
        scrollTravel = 0
        scrollDirection = 0
        pendingHidden = null
    }

    fun endScrollGesture() {
        pageScrolling = false
        // Applies only the last decision made during the gesture, once the finger lifts.
        pendingHidden?.let(::setControlsHidden)
        pendingHidden = null
    }

    // Hides the bars after enough travel in one direction; the change is applied when the gesture ends.
    fun onPageScroll(y: Int, oldY: Int) {
        // Returning revealControls() just exits after showing the bars. No page, an editing
        // address field or an open menu keeps the bars visible.
        if (!pageVisible || address.hasFocus() || menuOpen) return revealControls()
        // At the top of the page, the bars show: deferred to the gesture end during a drag, or at
        // once for scrolls outside a gesture.
        if (y <= 0) {
            if (pageScrolling) pendingHidden = false else revealControls()
            return
        }
        // Outside a gesture, only the top-of-page case above can change the bars. Other scrolls
        // never hide them.
        if (!pageScrolling) return
        val delta = y - oldY
        val direction = delta.compareTo(0)
        if (direction == 0) return
        // Reversing direction restarts the count. At density 2, dp(32) is 64px, so moving down
        // 40px then 30px reaches 70 and sets pendingHidden to true. A following 20px upward move
        // starts again at 20.
        if (direction != scrollDirection) scrollTravel = 0
        scrollDirection = direction
        scrollTravel += abs(delta)
        if (scrollTravel >= dp(32)) {
            pendingHidden = direction > 0
            scrollTravel = 0
        }
    }

    fun revealControls() {
        // Clearing the pending value keeps an ongoing gesture from re-hiding the bars when it
        // ends, unless new travel decides again.
        pendingHidden = null
        setControlsHidden(false)
        scrollTravel = 0
    }

    private fun setControlsHidden(hidden: Boolean) {
        // Repeated calls with the same value do nothing.
        if (controlsHidden == hidden) return
        controlsHidden = hidden
        // Hiding the capped wrapper instead of the bar removes its background strip too, and GONE
        // lets content take the freed space.
        listOf(topBar, bottomBar).forEach { (it.parent as View).visibility = if (hidden) View.GONE else View.VISIBLE }
    }

    fun navigation(canBack: Boolean, canForward: Boolean, hasPage: Boolean) {
        // onPageScroll reads this flag, so without a page the bars are forced visible.
        pageVisible = hasPage
        if (!hasPage) revealControls()
        listOf(back to canBack, forward to canForward, refresh to hasPage, bookmark to hasPage)
            .forEach { (b, enabled) -> b.isEnabled = enabled; b.alpha = if (enabled) 1f else .32f }
        screenshot?.let { it.isEnabled = hasPage; it.alpha = if (hasPage) 1f else .32f }
    }

    fun bookmarkSaved(saved: Boolean) {
        // The saved state switches both the icon kind and its tint from ink to teal.
        bookmark.setImageDrawable(ActionIcon(if (saved) "bookmark_saved" else "bookmark", if (saved) 0xFF00A6A6.toInt() else ink))
        bookmark.contentDescription = if (saved) "ブックマークを解除" else "ブックマークを追加"
        bookmark.tooltipText = bookmark.contentDescription
    }

    fun showAddress(url: String) {
        // Skipping the update while the field has focus keeps page loads from overwriting text the
        // user is typing.
        if (!address.hasFocus()) address.setText(url)
    }

    fun releaseInput() {
        root.requestFocus()
    }

    // A hardware Enter key press counts as submitting when the IME reports no action.
    private fun Int.submitted(expected: Int, event: KeyEvent?) =
        this == expected || this == EditorInfo.IME_NULL &&
            event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0

    /**
     * Converts dp to pixels through Ui.dp. Every size in this class goes through it.
     */
    private fun dp(value: Int) = Ui.dp(activity, value)

    // Centers the bar and keeps it no wider than 640dp.
    private fun View.capped() =
        FrameLayout(activity).apply {
            setBackgroundColor(surface)
            addView(this@capped, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))
            // Caps the bar at 640dp. A 1080px-wide wrapper at density 2.625 gives min(1080, 1680),
            // so the bar fills it, while wider screens get a centered 1680px bar. Layout params
            // are replaced only when the width changes, to avoid relayout loops.
            addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
                val width = minOf(right - left, dp(640))
                if (width > 0 && this@capped.layoutParams.width != width) {
                    this@capped.layoutParams = FrameLayout.LayoutParams(width, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL)
                }
            }
        }

    private fun shape(color: Int, radius: Int) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
        }

    /**
     * The white rounded mask keeps the faint ink ripple inside the rounded shape.
     */
    private fun ripple(color: Int, radius: Int) =
        RippleDrawable(ColorStateList.valueOf(0x18071D2B), shape(color, radius), shape(Color.WHITE, radius))

    private fun field(label: String, action: Int) = EditText(activity).apply {
        hint = label
        contentDescription = label
        isSingleLine = true
        textSize = 16f
        setTextColor(ink)
        setHintTextColor(muted)
        imeOptions = action
        background = shape(Color.WHITE, 16)
        setPadding(dp(16), dp(8), dp(12), dp(8))
        minimumHeight = dp(48)
    }

    private fun icon(kind: String, label: String, action: () -> Unit) =
        Ui.icon(activity, kind, label, action).apply {
            background = ripple(surface, 16)
        }

    /**
     * Stacks a logo, the app label and a search field, in that order, followed by ProductFeatures
     * home content. The panel is capped at 520dp by the same layout-listener scheme as capped().
     * fillViewport lets the centered panel fill a short screen while still scrolling on small
     * ones.
     */
    private fun home(onSearch: (String) -> Unit): View {
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(20), dp(24), dp(32))
            setBackgroundColor(surface)
        }
        panel.addView(ImageView(activity).apply {
            setImageResource(R.drawable.submarine_logo)
            contentDescription = "Submarine Browser"
            scaleType = ImageView.ScaleType.FIT_CENTER
        }, LinearLayout.LayoutParams(dp(200), dp(160)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        panel.addView(TextView(activity).apply {
            text = activity.applicationInfo.loadLabel(activity.packageManager)
            textSize = 21f
            setTextColor(ink)
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(8), 0, dp(24))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val search = field("Googleで検索", EditorInfo.IME_ACTION_SEARCH)
        search.setOnEditorActionListener { _, action, event ->
            if (action.submitted(EditorInfo.IME_ACTION_SEARCH, event)) {
                onSearch(search.text.toString()); true
            } else false
        }
        panel.addView(search, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)))
        ProductFeatures.addHomeContent(activity, panel)
        val centered = FrameLayout(activity).apply {
            addView(panel, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER_HORIZONTAL))
            addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
                val width = minOf(right - left, dp(520))
                if (width > 0 && panel.layoutParams.width != width) {
                    panel.layoutParams = FrameLayout.LayoutParams(width, MATCH_PARENT, Gravity.CENTER_HORIZONTAL)
                }
            }
        }
        return ScrollView(activity).apply {
            isFillViewport = true
            setBackgroundColor(surface)
            addView(centered)
        }
    }

    /**
     * With enabled set to false, the button is disabled and dimmed but still listed.
     */
    data class MenuAction(
        val icon: String,
        val title: String,
        val enabled: Boolean = true,
        val run: () -> Unit,
    )

    /**
     * Reveals the bars and sets menuOpen, which makes onPageScroll keep them visible until the
     * dismiss listener clears the flag.
     */
    fun menu(actions: List<MenuAction>): Dialog {
        revealControls()
        menuOpen = true
        return Dialog(activity).apply {
            setOnDismissListener { menuOpen = false }
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            val list = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), dp(12), dp(12), dp(16))
                background = shape(surface, 24)
                addView(TextView(activity).apply {
                    text = "メニュー"
                    textSize = 18f
                    setTextColor(ink)
                    setTypeface(typeface, Typeface.BOLD)
                    setPadding(dp(16), dp(8), dp(16), dp(12))
                })
                // Each button dismisses the dialog before running its action, so an action that
                // opens another dialog is not covered by this one.
                actions.forEach { action ->
                    addView(Button(activity).apply {
                        text = action.title
                        isAllCaps = false
                        textSize = 16f
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        stateListAnimator = null
                        elevation = 0f
                        translationZ = 0f
                        setTextColor(ink)
                        background = ripple(surface, 12)
                        setPadding(dp(16), dp(12), dp(16), dp(12))
                        setCompoundDrawables(ActionIcon(action.icon).apply {
                            setBounds(0, 0, dp(24), dp(24))
                        }, null, null, null)
                        compoundDrawablePadding = dp(16)
                        minHeight = dp(52)
                        isEnabled = action.enabled
                        alpha = if (action.enabled) 1f else .32f
                        setOnClickListener {
                            dismiss(); action.run()
                        }
                    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                }
            }
            setContentView(ScrollView(activity).apply { addView(list) })
            setCanceledOnTouchOutside(true)
            show()
            // The window is sized after show() from the root's measured size. With 5 actions, the
            // height wanted is dp(388). If the root is 900px tall at density 2, the limit is
            // 720px, so the height becomes 720 and the list scrolls. Width stays between 280dp and
            // 560dp.
            window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                val available = root.height.coerceAtLeast(dp(240))
                setLayout(
                    minOf(root.width.coerceAtLeast(dp(280)), dp(560)),
                    minOf(dp(actions.size * 60 + 88), (available * 0.80f).toInt()),
                )
            }
        }
    }

    /**
     * These three fields are initialized after the init block runs, so init must not read or write
     * them. Only listeners and later calls use them.
     */
    private var menuOpen = false
    private var pageScrolling = false
    private var pageVisible = false
}
