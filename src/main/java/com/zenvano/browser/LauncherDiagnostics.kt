/*
 * Keeps launcher diagnostics in one private preferences file and turns them into readable reports.
 * Scheduling code stores each alarm reservation. Alarm receipt pairs the receive time with the
 * reservation that was pending at that moment. Component switching stores the last before, desired
 * and after enabled states. describeCurrent joins these records with the live schedule verdict,
 * the next boundary and the alias component's current state. describe reports only the last
 * switch. Every write uses commit, which persists synchronously before returning.
 */
package com.zenvano.browser

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.Locale

internal object LauncherDiagnostics {
    private const val PREFS = "launcher_diagnostics"

    fun recordReservation(
        context: Context,
        nextMillis: Long?,
        mode: String = "inexact",
        exactAccess: Boolean = false,
    ) {
        // A null next time is stored as 0, the shared "nothing recorded" value that time() prints
        // as no record.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("reserved_for", nextMillis ?: 0L)
            .putString("alarm_mode", mode)
            .putBoolean("exact_access", exactAccess)
            .commit()
    }

    /**
     * Call this before rescheduling, because it copies reserved_for as the expected time. Reading
     * it after a new reservation would pair this receipt with the following alarm.
     */
    fun recordAlarmReceived(context: Context, timestamp: Long = System.currentTimeMillis()) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong("last_alarm_received", timestamp)
            .putLong("last_alarm_expected", prefs.getLong("reserved_for", 0L))
            .commit()
    }

    /**
     * Zero means unset. Other values are formatted in the device's default time zone.
     */
    private fun time(value: Long): String =
        if (value == 0L) "記録なし" else SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).format(Date(value))

    fun describeCurrent(context: Context, nowMillis: Long = System.currentTimeMillis()): String {
        val store = ScheduleStore(context)
        val now = Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()).toLocalDateTime()
        // This is false whenever store.ready is false, whatever the schedule says.
        val surfaced = store.ready && store.isAllowed(now, nowMillis)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val received = prefs.getLong("last_alarm_received", 0L)
        val expected = prefs.getLong("last_alarm_expected", 0L)
        // The delay is in whole seconds and clamped at 0 for early receipt. For example, a receipt
        // 5.9 s after the expected time shows 5 seconds.
        val delay = if (received > 0L && expected > 0L) {
            "${(received - expected).coerceAtLeast(0L) / 1000}秒"
        } else {
            "記録なし"
        }
        // The alias is looked up by its fixed class name, and its enabled setting is reported
        // below as the entry state.
        val component = ComponentName(context.packageName, "com.zenvano.browser.BrowserLauncherAlias")

        return buildString {
            append("現在時刻：").append(time(nowMillis)).append('\n')
            append(Scheduler.timingDescription(context)).append('\n')
            append("最後の予約方式：").append(prefs.getString("alarm_mode", "記録なし")).append('\n')
            append("現在の判定：").append(if (surfaced) "浮上（利用時間内）" else "潜航（利用時間外）").append('\n')
            append("モード：")
            // alwaysSurfaced takes precedence over testModeEnabled when both are set.
            append(when {
                store.alwaysSurfaced -> "常時浮上"
                store.testModeEnabled -> "5分テスト"
                else -> "曜日スケジュール"
            }).append('\n')
            // A null boundary is mapped to 0, so it prints the same as an unset record.
            append("次の切替境界：").append(time(Scheduler.nextBoundaryMillis(store, nowMillis) ?: 0L)).append('\n')
            append("最後に登録したアラーム予定：").append(time(prefs.getLong("reserved_for", 0L))).append('\n')
            append("最後のアラーム受信：").append(time(received)).append('\n')
            append("そのアラームの予定：").append(time(expected)).append('\n')
            append("受信の遅れ：").append(delay).append('\n')
            append("現在の入口状態：").append(stateName(context.packageManager.getComponentEnabledSetting(component))).append('\n')
            append("※予定はアプリの登録記録です。OS内で予約が残っていることや、アイコンの描画を保証する表示ではありません。")
        }
    }

    /**
     * Unrecognised values are shown with their raw number instead of failing.
     */
    private fun stateName(state: Int): String = when (state) {
        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> "DEFAULT"
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> "ENABLED"
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> "DISABLED"
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER -> "DISABLED_USER"
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> "DISABLED_UNTIL_USED"
        else -> "UNKNOWN($state)"
    }

    /**
     * Each call overwrites the previous values, so only the most recent switch is kept.
     */
    fun record(
        context: Context,
        timestamp: Long,
        source: String,
        allowed: Boolean,
        before: Int,
        desired: Int,
        after: Int,
    ) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("timestamp", timestamp)
            .putString("source", source)
            .putBoolean("allowed", allowed)
            .putInt("before", before)
            .putInt("desired", desired)
            .putInt("after", after)
            .commit()
    }

    fun describe(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Unlike time(), this uses the default locale's date format and prints "none" for a
        // missing timestamp.
        val updated = prefs.getLong("timestamp", 0L)
            .takeIf { it != 0L }
            ?.let { DateFormat.getDateTimeInstance().format(Date(it)) }
            ?: "none"

        // Missing state fields read as DEFAULT and a missing allowed flag reads as false, so a
        // report before any record still renders.
        return "Launcher diagnostic\n" +
            "Last source: ${prefs.getString("source", "none")}\n" +
            "Allowed: ${prefs.getBoolean("allowed", false)}\n" +
            "Before / desired / after: ${stateName(prefs.getInt("before", PackageManager.COMPONENT_ENABLED_STATE_DEFAULT))} / " +
            "${stateName(prefs.getInt("desired", PackageManager.COMPONENT_ENABLED_STATE_DEFAULT))} / " +
            "${stateName(prefs.getInt("after", PackageManager.COMPONENT_ENABLED_STATE_DEFAULT))}\n" +
            "Updated: $updated"
    }
}
