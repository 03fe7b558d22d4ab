/*
 * Shows one WebView under a home panel inside BrowserChrome, which supplies the toolbar, address
 * field and menu and calls back into open, search, load, showHome and the bookmark and menu
 * handlers. Typed text goes through open, which picks a direct load, an https-prefixed load or a
 * Google search; load hands the URL to the WebView and syncs the chrome through showPage, which
 * PageClient calls again as pages start and history changes. Bookmarks are one JSON array string
 * in the "bookmarks" preferences. While resumed, surveyTick runs every second and passes
 * ProductSurvey the home state and the schedule's allowance.
 */
package com.zenvano.browser

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import org.json.JSONObject

// ブラウザー本体。ホーム画面とページを切り替え、ブックマークとメニューを扱う。
class BrowserActivity : SecureInternalActivity() {
    /**
     * Runs surveyTick on the main thread; onResume posts it and onPause removes it, so the loop
     * only runs while resumed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set in onCreate before the WebView is built, because the WebView's touch and scroll
     * listeners and showHome all read it.
     */
    private lateinit var chrome: BrowserChrome
    private lateinit var web: WebView
    private lateinit var survey: ProductSurvey
    /**
     * Holds a single "list" key whose value is a JSON array of {title, url} objects.
     */
    private val bookmarks by lazy { getSharedPreferences("bookmarks", MODE_PRIVATE) }
    /**
     * Decides whether surveyTick reports the home screen as safe and whether showMenu passes the
     * WebView to product actions.
     */
    private val homeShowing get() = chrome.homePanel.visibility == View.VISIBLE

    /** Ticks the survey every second while resumed. */
    private val surveyTick = object : Runnable {
        // A new ScheduleStore is read on every tick, so a schedule saved on another screen takes
        // effect within a second.
        override fun run() {
            val store = ScheduleStore(this@BrowserActivity)
            // allowed is false until the store is ready; because && short-circuits, isAllowed is
            // only asked once ready is true.
            survey.tick(safeHome = homeShowing, allowed = store.ready && store.isAllowed())
            // Re-posting from inside run keeps one tick per second until onPause removes the
            // pending callback.
            handler.postDelayed(this, 1_000)
        }
    }

    /**
     * Build order matters: the chrome comes first because the WebView listeners use it, the home
     * panel is added after the WebView so it sits on top, and showHome runs last.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        chrome = BrowserChrome(
            this,
            onSubmit = ::open,
            onSearch = ::search,
            onBack = { if (web.canGoBack()) web.goBack() },
            onForward = { if (web.canGoForward()) web.goForward() },
            onRefresh = { web.reload() },
            onHome = ::showHome,
            onBookmark = ::toggleBookmark,
            onMenu = ::showMenu,
        )
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = PageClient()
            // Only tells the chrome when a touch begins and when it lifts or is cancelled;
            // returning false leaves every event to the WebView, so scrolling and taps still work.
            setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> chrome.beginScrollGesture()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> chrome.endScrollGesture()
                }
                false
            }
            // Passes only the new and previous vertical scroll offsets to the chrome.
            setOnScrollChangeListener { _, _, y, _, oldY -> chrome.onPageScroll(y, oldY) }
        }
        chrome.content.addView(web, MATCH_PARENT, MATCH_PARENT)
        // Both views fill the same container, and the later one is drawn on top, so setting the
        // home panel to GONE reveals the page.
        chrome.content.addView(chrome.homePanel, MATCH_PARENT, MATCH_PARENT)
        survey = ProductSurvey(this)
        setContentView(chrome.root)
        showHome()
    }

    override fun onResume() {
        super.onResume()
        // Reconciles the schedule before the survey resumes and before the first tick, which runs
        // right away.
        Scheduler.reconcileIfNeeded(this, "browser_foreground")
        survey.resume()
        handler.post(surveyTick)
    }

    override fun onPause() {
        // Stops the tick before pausing the survey, so no tick reaches a paused survey.
        handler.removeCallbacks(surveyTick)
        survey.pause()
        super.onPause()
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    @Deprecated("Back goes through the page history first")
    override fun onBackPressed() {
        // With no page history, the default handling runs and finishes the activity.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    /** A URL, or text that is a host name, opens; anything else is searched. */
    private fun open(text: String) {
        val input = text.trim()
        when {
            input.isEmpty() -> return
            URLUtil.isNetworkUrl(input) -> load(input)
            ' ' !in input && Patterns.WEB_URL.matcher(input).matches() -> load("https://$input")
            else -> search(input)
        }
    }

    private fun search(text: String) {
        // Uri.encode percent-encodes the trimmed query as UTF-8, so the space in "潜水艦 mini"
        // becomes %20.
        if (text.isNotBlank()) load("https://www.google.com/search?q=" + Uri.encode(text.trim()))
    }

    private fun load(url: String) {
        // showPage runs at once after loadUrl, and PageClient calls it again when the page starts
        // and when history updates.
        chrome.releaseInput()
        web.loadUrl(url)
        showPage(url)
    }

    private fun showPage(url: String) {
        chrome.homePanel.visibility = View.GONE
        chrome.showAddress(url)
        chrome.navigation(web.canGoBack(), web.canGoForward(), true)
        // The bookmark button is marked only on an exact URL match, and the stored JSON is parsed
        // again on each call.
        chrome.bookmarkSaved(savedBookmarks().any { it.second == url })
    }

    private fun showHome() {
        // Stops any load in progress, then shows home with an empty address; back and forward
        // still reflect the WebView's history.
        web.stopLoading()
        chrome.homePanel.visibility = View.VISIBLE
        chrome.showAddress("")
        chrome.navigation(web.canGoBack(), web.canGoForward(), false)
        chrome.bookmarkSaved(false)
    }

    private inner class PageClient : WebViewClient() {
        /**
         * null lets the WebView fetch normally, while a URL the blocker matches under the current
         * AdBlocker.enabled flag gets its empty response.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            if (AdBlocker.isBlocked(request.url.toString(), AdBlocker.enabled)) AdBlocker.emptyResponse() else null

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = showPage(url)

        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) = showPage(url)
    }

    /** Title and URL pairs, oldest first. */
    private fun savedBookmarks(): List<Pair<String, String>> {
        // A missing key reads as "[]", so no stored list gives an empty result; an entry without
        // title or url makes getString throw.
        val list = JSONArray(bookmarks.getString("list", "[]"))
        return (0 until list.length()).map { list.getJSONObject(it).let { mark -> mark.getString("title") to mark.getString("url") } }
    }

    private fun toggleBookmark() {
        // Does nothing while the WebView has no URL, e.g. before the first load.
        val url = web.url ?: return
        val marks = savedBookmarks().toMutableList()
        // removeAll drops every entry with this URL and returns true if it removed any; the
        // negation is true only when the page was not saved, so it is added now.
        val saved = marks.removeAll { it.second == url }.not()
        // A blank or missing page title falls back to the URL, and new marks go at the end, which
        // keeps the list oldest first.
        if (saved) marks += (web.title?.takeIf { it.isNotBlank() } ?: url) to url
        val list = JSONArray()
        marks.forEach { (title, link) -> list.put(JSONObject().put("title", title).put("url", link)) }
        bookmarks.edit().putString("list", list.toString()).apply()
        chrome.bookmarkSaved(saved)
        Ui.toast(this, if (saved) "ブックマークに追加しました" else "ブックマークを解除しました")
    }

    private fun showBookmarks() {
        val marks = savedBookmarks()
        // Returning the toast's Unit result ends the method early when nothing is saved.
        if (marks.isEmpty()) return Ui.toast(this, "ブックマークはまだありません")
        AlertDialog.Builder(this)
            .setTitle("ブックマーク")
            .setItems(marks.map { it.first }.toTypedArray()) { _, which -> load(marks[which].second) }
            .setNegativeButton("閉じる", null)
            .show()
    }

    private fun deleteBrowsingData() {
        AlertDialog.Builder(this)
            .setTitle("閲覧データを削除")
            .setMessage(R.string.delete_browsing_data_message)
            .setPositiveButton("削除") { _, _ ->
                web.clearHistory()
                // true also deletes the disk cache files; cookies and web storage are then cleared
                // too before returning home.
                web.clearCache(true)
                web.clearFormData()
                CookieManager.getInstance().removeAllCookies(null)
                WebStorage.getInstance().deleteAllData()
                showHome()
            }
            .setNegativeButton("キャンセル", null)
            .show()
    }

    private fun showMenu() {
        val actions = mutableListOf(
            BrowserChrome.MenuAction("marks", "ブックマーク") { showBookmarks() },
            BrowserChrome.MenuAction("settings", "浮上時間を設定") { startActivity(Intent(this, ScheduleActivity::class.java)) },
            BrowserChrome.MenuAction("refresh", "閲覧データを削除") { deleteBrowsingData() },
        )
        // Fixed actions come first, then the survey's action when it offers one, then product
        // actions; their WebView supplier returns null while home is showing.
        survey.menuAction()?.let(actions::add)
        ProductFeatures.browserActions(this) { web.takeUnless { homeShowing } }
            .forEach { (icon, title, run) -> actions += BrowserChrome.MenuAction(icon, title, run = run) }
        chrome.menu(actions)
    }
}
