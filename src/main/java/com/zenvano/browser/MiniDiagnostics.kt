/*
 * Builds a diagnostic snapshot that compares the launcher entry's actual state with what the
 * schedule expects. capture reads ScheduleStore, the launcher alias component, the background and
 * battery restrictions, the exact-alarm permission and the "launcher_diagnostics" preferences.
 * From these it derives Issue entries and renders a summary, plus a detailed report on request.
 * nextChanges walks Scheduler boundaries to find the upcoming surface and submerge times for the
 * summary. A nullable Boolean probe result means the check failed and is shown as "確認できません".
 */
package com.zenvano.browser

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PowerManager
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/** Mini用のシンプルな状態依存診断。報告には端末固有IDや閲覧関連情報を含めない。 */
object MiniDiagnostics {
    enum class Action { TIMING, BATTERY, APP_SETTINGS, REPAIR }
    /**
     * A null action means no button is offered, as with the AppDetailsActivity issue.
     */
    data class Issue(val title: String, val meaning: String, val action: Action?)
    data class Snapshot(val summary: String, val issues: List<Issue>, val report: String)

    fun capture(context: Context, nowMillis: Long = System.currentTimeMillis(), includeDetails: Boolean = false): Snapshot {
        val store = ScheduleStore(context)
        val now = Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()).toLocalDateTime()
        /**
         * Surfaced requires both store.ready and the schedule allowing the current local time.
         */
        val surfaced = store.ready && store.isAllowed(now, nowMillis)
        /**
         * This is false in always-surfaced mode, which suppresses the reservation, timing and
         * battery issues.
         */
        val scheduled = store.configured && !store.alwaysSurfaced
        val component = ComponentName(context.packageName, "com.zenvano.browser.BrowserLauncherAlias")
        /**
         * A DEFAULT state falls back to the manifest's enabled flag, hence
         * MATCH_DISABLED_COMPONENTS. Any exception yields null, which skips both entry-state
         * issues.
         */
        val aliasEnabled = runCatching {
            when (context.packageManager.getComponentEnabledSetting(component)) {
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> context.packageManager.getActivityInfo(component, android.content.pm.PackageManager.MATCH_DISABLED_COMPONENTS).enabled
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                else -> false
            }
        }.getOrNull()
        /**
         * Below API 28 the restriction cannot be queried, so it counts as unrestricted (false)
         * rather than unknown.
         */
        val background = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) runCatching {
            context.getSystemService(ActivityManager::class.java)?.isBackgroundRestricted
        }.getOrNull() else false
        val batterySafe = runCatching {
            context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName)
        }.getOrNull()
        val exact = Scheduler.exactAlarmsAllowed(context)
        val diagnosticPrefs = context.getSharedPreferences("launcher_diagnostics", Context.MODE_PRIVATE)
        /**
         * This is 0 when nothing was recorded, so with a schedule active, the check at 51 always
         * fires because 0 <= now.
         */
        val reservedFor = diagnosticPrefs.getLong("reserved_for", 0L)
        val (nextSurface, nextSubmerge) = nextChanges(store, nowMillis)
        val inspectionResult = LauncherInspection.launcherEntries(context)
        val components = inspectionResult.getOrDefault(emptyList())
        /**
         * This is true when the launcher query returns Android's placeholder app-details activity
         * instead of a normal entry.
         */
        val appDetails = components.any { it.className == "android.app.AppDetailsActivity" }
        val issues = mutableListOf<Issue>()
        if (appDetails && !surfaced && aliasEnabled == false) issues += Issue("Androidがアプリ情報用の代替アイコンを返しています", "Submarineの起動入口は無効ですが、アプリ一覧に別のアイコンが残る場合があります。押すとAndroidのアプリ情報が開きます。省電力設定や予約の再登録で消えるとは限りません。診断情報をコピーして不具合報告へ添付してください。", null)
        /**
         * The first-run case takes precedence, and the mode mismatch is checked only otherwise.
         * Example: with aliasEnabled true while submerged, the REPAIR issue is added.
         */
        if (!store.configured && store.alwaysSurfaced && aliasEnabled == false) issues += Issue("初回の起動入口を表示できます", "この確認版は初期状態ではアプリ一覧に入口を置きません。「ブラウザーを開く」か「入口を復旧する」を押すと、常時浮上の入口を表示します。", Action.REPAIR) else if (aliasEnabled != null && aliasEnabled != surfaced) issues += Issue("入口の設定が現在のモードと一致していません", "入口が表示されない、または潜航中に入口が残る原因になる可能性があります。入口の復旧を試してください。", Action.REPAIR)
        /**
         * The issue fires when the reservation has expired or differs from the computed next
         * boundary. If nextBoundaryMillis returns null, the let yields null, and "!= false" is
         * then true, so that case fires too.
         */
        if (scheduled && (reservedFor <= nowMillis || Scheduler.nextBoundaryMillis(store, nowMillis)?.let { reservedFor != it } != false)) issues += Issue("次の切替予約を確認できません", "予約の記録がないか、期限や設定が合っていません。入口の復旧で予約を登録し直せます。", Action.REPAIR)
        if (scheduled && !exact) issues += Issue("時刻どおりに切り替える許可がありません", "浮上・潜航が数分以上遅れる場合があります。「アラームとリマインダー」の設定を確認してください。", Action.TIMING)
        if (background == true) issues += Issue("バックグラウンド動作が制限されています", "アプリを閉じている間に入口の切り替えが遅れたり、動かなくなったりする可能性があります。アプリのバッテリー設定を確認してください。", Action.APP_SETTINGS)
        if (scheduled && batterySafe == false) issues += Issue("省電力設定の影響を受ける可能性があります", "これは故障の判定ではありません。画面を消した後に切り替えが遅れる場合は、バッテリー最適化の設定を確認してください。", Action.BATTERY)
        val scheduleChangedAt = store.updatedAt.takeIf { it > 0L }
        /**
         * The timestamp counts only when "after" exists and equals "desired". The differing
         * defaults, -1 and -2, keep a missing "desired" from ever matching.
         */
        val confirmedAt = diagnosticPrefs.getLong("timestamp", 0L)
            .takeIf { diagnosticPrefs.contains("after") && diagnosticPrefs.getInt("after", -1) == diagnosticPrefs.getInt("desired", -2) }
        val summary = buildString {
            appendLine("現在の状態：${if (surfaced) "浮上中" else "潜航中"}（アプリの判定）")
            appendLine("常時浮上モード：${if (store.alwaysSurfaced) "有効" else "無効"}")
            appendLine("浮上スケジュール：${if (store.configured) "設定済み" else "未設定"}")
            if (store.alwaysSurfaced) appendLine("次回の浮上・潜航：常時浮上中のため切り替えません") else {
                appendLine("次回浮上予定：${nextSurface?.timeText() ?: "予定なし"}")
                appendLine("次回潜航予定：${nextSubmerge?.timeText() ?: "予定なし"}")
            }
            appendLine("Submarineの起動入口：${aliasEnabled.status()}")
            appendLine("Androidが返す一覧用の入口：${inspectionResult.status(appDetails)}")
            appendLine("時刻どおりの切替：${if (!scheduled) "現在のモードでは使用しません" else if (exact) "許可済み" else "未許可（遅れる場合があります）"}")
            appendLine("バックグラウンド動作：${when (background) { true -> "制限あり"; false -> "Android標準の制限は検出されていません"; null -> "確認できません" }}")
            appendLine("バッテリー最適化：${when (batterySafe) { true -> "対象外"; false -> "対象（制限の可能性あり）"; null -> "確認できません" }}")
            appendLine("最終スケジュール保存：${scheduleChangedAt.timeText()}")
            appendLine("最終切替処理の確認：${confirmedAt.timeText()}")
            append("ホーム画面で実際に入口が見えているか、端末独自の省電力制限、OS内の予約の存続は自動確認できません。")
        }

        /**
         * The report stays empty unless includeDetails is set, and only this path calls
         * getPackageInfo.
         */
        val report = if (includeDetails) buildString {
            appendLine("Submarine Browser Mini 診断情報")
            appendLine("取得日時：${OffsetDateTime.now()}")
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            appendLine("アプリ：${context.packageName} / ${info.versionName}")
            appendLine("端末：${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("タイムゾーン：${ZoneId.systemDefault()}")
            appendLine(summary)
            issues.forEach { appendLine("確認候補：${it.title}\n${it.meaning}") }
            appendLine("曜日設定：")
            store.all().forEach { (day, window) ->
                val name = listOf("月", "火", "水", "木", "金", "土", "日")[day.value - 1]
                appendLine("$name：${if (window.enabled) "有効" else "無効"} ${TimeEntry.format(window.startMinutes)}〜${TimeEntry.format(window.endMinutes)}")
            }
            appendLine("\n詳細情報")
            appendLine(LauncherDiagnostics.describeCurrent(context, nowMillis))
            appendLine(LauncherDiagnostics.describe(context))
            appendLine(LauncherInspection.describe(context))
            append("閲覧履歴・検索語・ブックマーク・Cookie・端末固有IDは含みません。")
        } else ""
        return Snapshot(summary, issues, report)
    }

    /**
     * appDetails is checked before emptiness, and a failed Result prints "取得できません".
     */
    private fun Result<List<ComponentName>>.status(appDetails: Boolean): String = fold({ when { appDetails -> "アプリ情報用の代替アイコンあり"; it.isEmpty() -> "なし（実際の一覧表示とは異なる場合があります）"; else -> "通常の入口あり" } }, { "取得できません" })

    private fun Boolean?.status(): String = when (this) {
        true -> "有効"
        false -> "無効"
        null -> "確認できません"
    }

    /**
     * Null or non-positive millis print "記録なし". Other values are formatted in the default time
     * zone.
     */
    private fun Long?.timeText(): String = this?.takeIf { it > 0L }?.let { SimpleDateFormat("MM/dd HH:mm:ss", Locale.JAPAN).format(Date(it)) } ?: "記録なし"

    /**
     * Returns the first future times at which the allowed state turns on and off, each null if
     * none was found. Both are null when no schedule applies.
     */
    internal fun nextChanges(store: ScheduleStore, nowMillis: Long): Pair<Long?, Long?> {
        if (!store.configured || store.alwaysSurfaced) return null to null
        var cursor = nowMillis
        // Only boundaries where the state flips relative to this running value are recorded.
        var expected = store.isAllowed(Instant.ofEpochMilli(cursor).atZone(ZoneId.systemDefault()).toLocalDateTime(), cursor)
        var nextSurface: Long? = null
        var nextSubmerge: Long? = null
        // At most 32 boundaries are examined, and boundaries that do not change the state are
        // passed over. Example: at 10:00 inside a 09:00–17:00 window, 17:00 flips to false and
        // becomes the submerge time. The next day's 09:00 flips to true and becomes the surface
        // time, and the loop returns.
        repeat(32) {
            // A missing boundary ends the search with whatever has been found so far.
            val boundary = Scheduler.nextBoundaryMillis(store, cursor) ?: return nextSurface to nextSubmerge
            val nextExpected = store.isAllowed(Instant.ofEpochMilli(boundary).atZone(ZoneId.systemDefault()).toLocalDateTime(), boundary)
            if (nextExpected != expected) {
                if (nextExpected && nextSurface == null) nextSurface = boundary
                if (!nextExpected && nextSubmerge == null) nextSubmerge = boundary
            }
            if (nextSurface != null && nextSubmerge != null) return nextSurface to nextSubmerge
            cursor = boundary
            expected = nextExpected
        }
        return nextSurface to nextSubmerge
    }
}
