/*
 * Builds a status-and-recovery screen inside the given Activity: a summary, a list of detected
 * issues with action buttons, repair and mode buttons, and diagnostic copy or detail actions.
 * create() must run first, because it fills the lateinit views and does one refresh. After that,
 * resume() starts a one-second main-thread loop that re-reads MiniDiagnostics and ScheduleStore,
 * and pause() stops it. Repair, copy and settings actions run inside runCatching and report
 * outcomes through one shared feedback view.
 */
package com.zenvano.browser

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

internal class ProductRecovery(private val activity: Activity) {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var summary: TextView
    private lateinit var issues: LinearLayout
    private lateinit var feedback: TextView
    private lateinit var surface: Button
    private lateinit var settings: Button
    private lateinit var browser: Button
    /**
     * Last rendered issue list. It starts as null, so the first refresh always builds the list,
     * even when the capture reports no issues.
     */
    private var previousIssues: List<MiniDiagnostics.Issue>? = null
    /**
     * Re-posts itself every 1,000 ms while the activity is not finishing. Once started, it runs
     * until pause removes it or the activity finishes.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!activity.isFinishing) {
                refresh()
                handler.postDelayed(this, 1_000)
            }
        }
    }

    /**
     * Always returns true after building the views. It must run before resume or any button tap,
     * because those read the lateinit fields.
     */
    fun create(): Boolean {
        val root = Ui.vertical(activity).apply {
            addView(Ui.title(activity, "状態確認・復旧"))
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(activity, 16), Ui.dp(activity, 12), Ui.dp(activity, 16), Ui.dp(activity, 20))
        }

        summary = paragraph("").also(content::addView)
        content.addView(band("確認と対処"))
        issues = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        content.addView(issues)
        // Stays hidden until showFeedback sets a message. The polite live region lets
        // accessibility services announce each new message.
        feedback = paragraph("").apply { visibility = View.GONE; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        content.addView(feedback)

        content.addView(Ui.button(activity, "入口を復旧する") { repair() })
        content.addView(paragraph("現在のモードと曜日・時刻を保ったまま、入口の設定と切替予約を登録し直します。潜航時間中は起動入口を無効にします。Androidが別に表示するアプリ情報用のアイコンは残る場合があります。"))
        surface = Ui.button(activity, "常時浮上に切り替える") {
            // When saving the mode fails, repair is skipped, so the schedule is never reconciled
            // against a mode that was not stored.
            if (ScheduleStore(activity).setAlwaysSurfaced(true)) repair() else showFeedback("モードを保存できませんでした。もう一度お試しください。")
        }
        content.addView(surface)
        settings = Ui.button(activity, "浮上時間を設定") {
            // isAllowed is checked again at tap time, because the enabled state is refreshed only
            // once per tick.
            if (ScheduleStore(activity).isAllowed()) activity.startActivity(Intent(activity, ScheduleActivity::class.java))
        }
        content.addView(settings)
        browser = Ui.button(activity, "ブラウザーを開く") {
            if (ScheduleStore(activity).isAllowed()) activity.startActivity(Intent(activity, BrowserActivity::class.java))
        }
        content.addView(browser)

        content.addView(band("改善しない場合"))
        content.addView(paragraph("診断情報をコピーし、不具合報告に貼り付けてください。端末名・利用する曜日と時刻・動作記録を含みます。閲覧履歴やブックマークは含まず、自動送信もしません。"))
        content.addView(Ui.button(activity, "診断情報をコピー") { copyReport() })
        MiniSupport.addLink(activity, content, "不具合を報告", R.string.mini_report_url)
        content.addView(Ui.button(activity, "詳細情報") {
            // Captures the detailed report on every tap. Any exception shows a feedback message
            // instead of the dialog.
            runCatching { MiniDiagnostics.capture(activity, includeDetails = true).report }
                .onSuccess { report ->
                    AlertDialog.Builder(activity)
                        .setTitle("詳細情報")
                        .setView(ScrollView(activity).apply { addView(paragraph(report).apply { setTextIsSelectable(true) }) })
                        .setPositiveButton("閉じる", null)
                        .show()
                }
                .onFailure { showFeedback("詳細情報を取得できませんでした。") }
        })
        MiniSupport.addLink(activity, content, "Submarineについて", R.string.mini_about_url)
        content.addView(Ui.button(activity, "閉じる") { activity.finish() })

        // Only the content scrolls; the title added to root stays outside the ScrollView.
        root.addView(ScrollView(activity).apply { addView(content) }, Ui.weight())
        activity.setContentView(root)
        refresh()
        return true
    }

    fun resume() {
        // Removing tick first keeps a repeated resume from starting a second loop.
        handler.removeCallbacks(tick)
        // Without the isInitialized check, a resume before create would make refresh throw on the
        // unset lateinit views.
        if (::summary.isInitialized) handler.post(tick)
    }

    /**
     * Clears every pending callback and message on this handler, not only tick.
     */
    fun pause() = handler.removeCallbacksAndMessages(null)

    private fun refresh() {
        val current = MiniDiagnostics.capture(activity)
        val schedule = ScheduleStore(activity)
        // Compares before assigning, so an unchanged summary does not reset the view each second.
        if (summary.text.toString() != current.summary) summary.text = current.summary
        surface.visibility = if (schedule.alwaysSurfaced) View.GONE else View.VISIBLE
        settings.isEnabled = schedule.isAllowed()
        browser.isEnabled = schedule.isAllowed()

        // The views are recreated only when the captured list is not equal to the last one. An
        // unchanged list keeps its existing paragraphs and buttons instead of rebuilding them
        // every tick.
        if (current.issues != previousIssues) {
            previousIssues = current.issues
            issues.removeAllViews()
            if (current.issues.isEmpty()) {
                issues.addView(paragraph("自動確認できる項目に問題候補はありません。入口が見つからない場合は、下の復旧を試してください。"))
            }
            for (issue in current.issues) {
                issues.addView(paragraph("⚠ ${issue.title}\n${issue.meaning}"))
                issue.action?.let { action ->
                    val label = if (action == MiniDiagnostics.Action.REPAIR) "入口を復旧する" else "設定を開く"
                    issues.addView(Ui.button(activity, label) {
                        when (action) {
                            MiniDiagnostics.Action.REPAIR -> repair()
                            MiniDiagnostics.Action.TIMING -> Scheduler.openTimingSettings(activity)
                            // Goes through openSettings, so if this screen cannot be launched it
                            // falls back to the app details page.
                            MiniDiagnostics.Action.BATTERY -> openSettings(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                            MiniDiagnostics.Action.APP_SETTINGS -> openSettings(appSettings())
                        }
                    })
                }
            }
        }
    }

    private fun repair() {
        runCatching { Scheduler.reconcile(activity, "manual_recovery") }
            .onSuccess {
                // isAllowed is read after reconcile, so the message reflects the state that
                // reconcile leaves behind.
                showFeedback(if (ScheduleStore(activity).isAllowed()) {
                    "入口を表示する処理を行いました。ホーム画面のアプリ一覧を確認してください。反映が遅れる場合があります。"
                } else {
                    "予約を登録し直しました。現在は潜航時間のため、Submarineの起動入口を無効にしました。Androidがアプリ情報用のアイコンを残す場合があります。今すぐ利用する場合は常時浮上に切り替えられます。"
                })
            }
            .onFailure { showFeedback("復旧処理を完了できませんでした。診断情報をコピーして不具合をご報告ください。") }
        // Runs whether reconcile succeeded or failed, so the summary and buttons update now
        // instead of on the next tick.
        refresh()
    }

    private fun copyReport() {
        runCatching {
            val report = MiniDiagnostics.capture(activity, includeDetails = true).report
            val clip = ClipData.newPlainText("Submarine Mini 診断情報", report).apply {
                // ClipDescription.EXTRA_IS_SENSITIVE marks the clip as sensitive, so the system
                // can hide its content in clipboard previews.
                description.extras = PersistableBundle().apply {
                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                }
            }
            // A failure here or in the capture is caught, and the fallback message points to the
            // selectable text in the details dialog.
            activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
        }.onSuccess {
            showFeedback("診断情報をコピーしました。不具合報告の本文に貼り付けてください。")
        }.onFailure {
            showFeedback("コピーできませんでした。詳細情報から必要な内容を選択してコピーできます。")
        }
    }

    /**
     * Builds the app details intent for this package, used by APP_SETTINGS and as the fallback in
     * openSettings.
     */
    private fun appSettings() = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${activity.packageName}")
    )

    /**
     * Tries the given intent first, then the app details page, and finally shows a toast if
     * neither screen can be started.
     */
    private fun openSettings(intent: Intent) {
        runCatching { activity.startActivity(intent) }
            .onFailure {
                runCatching { activity.startActivity(appSettings()) }
                    .onFailure {
                        Ui.toast(activity, "端末の設定からSubmarine Browser Miniのアプリ情報を開いてください")
                    }
            }
    }

    /**
     * Each call replaces the previous message. Once shown, the view stays visible for the life of
     * the screen.
     */
    private fun showFeedback(message: String) {
        feedback.text = message
        feedback.visibility = View.VISIBLE
    }

    private fun paragraph(value: String) = TextView(activity).apply {
        text = value
        textSize = 16f
        setTextColor(0xFF071D2B.toInt())
        setLineSpacing(Ui.dp(activity, 3).toFloat(), 1f)
        setPadding(Ui.dp(activity, 4), Ui.dp(activity, 8), Ui.dp(activity, 4), Ui.dp(activity, 8))
    }

    /**
     * Section headings reuse the padding and line spacing from paragraph. They differ only in a
     * smaller bold font on a tinted background.
     */
    private fun band(value: String) = paragraph(value).apply {
        textSize = 14f
        setBackgroundColor(0xFFDCE7EB.toInt())
        setTypeface(typeface, Typeface.BOLD)
    }
}
