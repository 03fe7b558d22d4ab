/*
 * Drives a set-up BrowserActivity through its views: typing into the address and search fields,
 * clicking buttons by label and opening menu entries in the latest dialog. It then checks the
 * WebView shadow's loads, back calls and clearing, the page client's interception, the bookmark
 * dialog and toasts, and that the activity finishes once the schedule ends access. Each test gets
 * a fresh activity that has already run onResume.
 */
package com.zenvano.browser

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val browser = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
    /**
     * single() requires exactly one WebView in the view tree.
     */
    private val web = browser.window.decorView.all().filterIsInstance<WebView>().single()

    /**
     * Sets the text and fires the editor action the chrome listens for.
     */
    private fun submit(label: String, text: String, action: Int) =
        (browser.find(label) as EditText).apply { setText(text) }.onEditorAction(action)

    private fun menu(entry: String) {
        browser.click("メニュー")
        ShadowDialog.getLatestDialog().window!!.decorView.find(entry).performClick()
    }

    /**
     * A GET request with no headers that is not for the main frame, enough for
     * shouldInterceptRequest to read its URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun firstResumeSurfacesTheEntryAndAddressTextBecomesTheRightLoad() {
        val alias = ComponentName(app, "com.zenvano.browser.BrowserLauncherAlias")
        // The alias is already enabled right after setup, which only the resume-time reconcile
        // could have done.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
        submit("URL または検索", "  ", EditorInfo.IME_ACTION_GO)
        assertNull(shadowOf(web).lastLoadedUrl)
        submit("Googleで検索", "潜水艦 mini", EditorInfo.IME_ACTION_SEARCH)
        // The query is UTF-8 percent-encoded, with %20 for the space.
        assertEquals("https://www.google.com/search?q=%E6%BD%9C%E6%B0%B4%E8%89%A6%20mini", shadowOf(web).lastLoadedUrl)
        assertTrue(browser.window.decorView.all().none { it.isShown && it.contentDescription == "Googleで検索" })
        submit("URL または検索", "http://example.com/a?b=1", EditorInfo.IME_ACTION_GO)
        assertEquals("http://example.com/a?b=1", shadowOf(web).lastLoadedUrl)
        // Checks that the app declares cleartext traffic, so the http page above can load.
        assertTrue("http pages may load", app.applicationInfo.flags and ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC != 0)
        submit("URL または検索", "news.example.org/today", EditorInfo.IME_ACTION_GO)
        assertEquals("https://news.example.org/today", shadowOf(web).lastLoadedUrl)
        assertEquals("https://news.example.org/today", (browser.find("URL または検索") as EditText).text.toString())
    }

    @Test
    fun turningTheScreenKeepsTheOpenPage() {
        val controller = Robolectric.buildActivity(BrowserActivity::class.java).setup()
        val page = controller.get()
        (page.find("URL または検索") as EditText).apply { setText("https://example.com/page") }.onEditorAction(EditorInfo.IME_ACTION_GO)
        controller.configurationChange(Configuration(page.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // The same instance survives the rotation, so the activity handles the change itself
        // instead of being recreated.
        assertSame(page, controller.get())
        assertEquals("https://example.com/page", (page.find("URL または検索") as EditText).text.toString())
    }

    @Test
    fun backGoesThroughThePageHistoryFirst() {
        shadowOf(web).setCanGoBack(true)
        // With history, back calls goBack once and the activity stays open.
        browser.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(browser.isFinishing)
        shadowOf(web).setCanGoBack(false)
        browser.onBackPressed()
        assertTrue(browser.isFinishing)
    }

    @Test
    fun blockedHostsGetTheEmptyResponseThroughThePageClient() {
        val client = shadowOf(web).webViewClient
        // A listed host gets a response, an unlisted one null, and turning the flag off lets the
        // listed host through.
        assertNotNull(client.shouldInterceptRequest(web, request("https://securepubads.doubleclick.net/tag.js")))
        assertNull(client.shouldInterceptRequest(web, request("https://example.com/app.js")))
        AdBlocker.enabled = false
        assertNull(client.shouldInterceptRequest(web, request("https://securepubads.doubleclick.net/tag.js")))
        AdBlocker.enabled = true
    }

    @Test
    fun bookmarkIsSavedReopenedFromTheListAndRemoved() {
        submit("URL または検索", "https://example.com/page", EditorInfo.IME_ACTION_GO)
        // The shadow WebView reports no title, so the mark is stored under its URL.
        browser.click("ブックマークを追加")
        browser.click("ホーム")
        menu("ブックマーク")
        val list = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("https://example.com/page"), list.items.map(CharSequence::toString))
        // The dialog keeps its snapshot, so after loading another page, item 0 still loads the
        // bookmarked URL.
        submit("URL または検索", "https://example.com/other", EditorInfo.IME_ACTION_GO)
        list.clickOnItem(0)
        assertEquals("https://example.com/page", shadowOf(web).lastLoadedUrl)
        browser.click("ブックマークを解除")
        menu("ブックマーク")
        assertEquals("ブックマークはまだありません", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun menuOpensTheScheduleAndDeletesBrowsingDataBackToHome() {
        menu("浮上時間を設定")
        assertEquals(ScheduleActivity::class.java.name, shadowOf(browser).nextStartedActivity.component!!.className)
        submit("URL または検索", "https://example.com/", EditorInfo.IME_ACTION_GO)
        CookieManager.getInstance().setCookie("https://example.com/", "seen=1")
        menu("閲覧データを削除")
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.delete_browsing_data_message), shadowOf(confirm).message)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main-thread work queued by the deletion before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(web).wasClearHistoryCalled() && shadowOf(web).wasClearCacheCalled() && shadowOf(web).wasClearFormDataCalled())
        assertNull(CookieManager.getInstance().getCookie("https://example.com/"))
        // Deleting returns to home: the search control is visible and the address is empty.
        assertTrue(browser.find("Googleで検索").isShown)
        assertEquals("", (browser.find("URL または検索") as EditText).text.toString())
    }

    @Test
    fun browserClosesWhenAccessEnds() {
        // The store now disallows access; one second of main-looper time lets surveyTick run and
        // the activity finish.
        ScheduleStore(app).closedUntilTomorrow()
        assertFalse(browser.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(browser.isFinishing)
    }
}
