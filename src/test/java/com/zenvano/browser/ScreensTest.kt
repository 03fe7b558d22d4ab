/*
 * Drives three screens under Robolectric. The first is the survey's invite-then-confirm flow in
 * BrowserActivity. The second is RecoveryActivity's buttons, which switch mode, copy the report
 * and show details. The third is the browser bars hiding and returning as the WebView scrolls.
 * Views are found by their visible text through the find and click helpers, so changed labels
 * break these tests. Dialogs are read back through ShadowAlertDialog, and the main looper is idled
 * after clicks so posted work runs before the next assertion.
 */
package com.zenvano.browser

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The survey, the recovery screen's actions and the browser bars, each on its own screen. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * Runs the activity through setup, so it is created, started and resumed before use.
     */
    private fun browser() = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()

    @Test
    fun surveyInvitesOnTheHomePanelWhenDueAndConfirmsTheAnswerAfterTheForm() {
        val browser = browser()
        val form = "https://docs.google.com/forms/d/e/1/viewform"
        // The lambda supplies the form address the survey opens, so the test can check the
        // outgoing intent against it.
        val survey = ProductSurvey(browser) { form }
        // A survey with no pending answer offers no menu action.
        assertNull(ProductSurvey(browser).menuAction())
        val store = SurveyStore(browser)
        val now = System.currentTimeMillis()
        (3 downTo 1).forEach { store.visit(now - it * SurveyStore.DAY) }
        survey.resume()
        // The survey is due, but it stays silent while the home panel is not the safe one.
        survey.tick(safeHome = false, allowed = true)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        survey.tick(safeHome = true, allowed = true)
        val invitation = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Miniの改善にご協力ください", shadowOf(invitation).title)
        invitation.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        val opened = shadowOf(browser).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to form, opened.action to opened.dataString)
        assertTrue(store.pending)
        // While an answer is pending, a further tick shows no new invitation.
        survey.tick(safeHome = true, allowed = true)
        assertEquals(invitation, ShadowAlertDialog.getLatestAlertDialog())
        survey.resume()
        // After a resume with an answer pending, the menu action opens the confirmation dialog.
        survey.menuAction()!!.run()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("アンケートの回答確認", shadowOf(confirm).title)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        // Confirming counts one answer and clears pending.
        assertEquals(1, store.count)
        assertFalse(store.pending)
    }

    @Test
    fun recoveryScreenSwitchesToAlwaysSurfacedCopiesTheReportAndShowsDetails() {
        // Saves a closed schedule so the alias starts disabled and the switch to always-surfaced
        // has a visible effect.
        ScheduleStore(app).closedUntilTomorrow()
        val recovery = Robolectric.buildActivity(RecoveryActivity::class.java).setup().get()
        recovery.click("常時浮上に切り替える")
        assertTrue(ScheduleStore(app).alwaysSurfaced)
        val alias = ComponentName(app, "com.zenvano.browser.BrowserLauncherAlias")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
        // Once the switch is made, its button must no longer be visible anywhere on the screen.
        assertFalse(recovery.window.decorView.all().any { it.isShown && (it as? android.widget.TextView)?.text == "常時浮上に切り替える" })

        recovery.click("診断情報をコピー")
        val report = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(report.startsWith("Submarine Browser Mini 診断情報"))
        assertTrue(report.contains("アプリ：com.zenvano.browser / 1.0"))
        // Acts as an assertion, because find throws when no visible view shows this text.
        recovery.find("診断情報をコピーしました。不具合報告の本文に貼り付けてください。")

        recovery.click("詳細情報")
        val details = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("詳細情報", shadowOf(details).title)
        // The details dialog shows the same report text that was copied.
        assertTrue(details.window!!.decorView.all().any { (it as? android.widget.TextView)?.text?.startsWith("Submarine Browser Mini 診断情報") == true })
    }

    @Test
    fun barsHideAfterScrollingDownAndReturnAtTheTopOnFocusAndWithTheMenu() {
        val browser = browser()
        val web = browser.window.decorView.all().filterIsInstance<WebView>().single()
        val address = browser.find("URL または検索") as EditText
        address.setText("https://example.com/")
        // Loads a page through the address bar's go action before any scrolling.
        address.onEditorAction(EditorInfo.IME_ACTION_GO)
        // Simulates a drag: a touch down, a scroll to the given offset, then a touch up.
        fun drag(to: Int) {
            val time = SystemClock.uptimeMillis()
            web.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            web.scrollTo(0, to)
            web.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0f, 0f, 0))
        }
        drag(20)
        // A 20-pixel scroll is too short to hide the bars.
        assertTrue("too little travel", address.isShown)
        drag(200)
        assertFalse(address.isShown)
        // Back at the top, the bars return.
        drag(0)
        assertTrue(address.isShown)
        address.requestFocus()
        // While the address bar has focus, scrolling down leaves it visible.
        drag(200)
        assertTrue(address.isShown)
        // Moves focus off the address bar so the focus rule no longer keeps the bars shown.
        browser.window.decorView.requestFocus()
        browser.click("メニュー")
        // With the menu open, scrolling does not hide the bars.
        drag(400)
        assertTrue(address.isShown)
        ShadowDialog.getLatestDialog().dismiss()
        looper.idle()
        // After the menu is dismissed, a further downward drag hides the bars again.
        drag(600)
        assertFalse(address.isShown)
    }
}
