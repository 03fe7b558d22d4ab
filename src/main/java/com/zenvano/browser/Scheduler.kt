/*
 * Keeps the launcher alias's enabled state and a single pending alarm in step with ScheduleStore.
 * reconcile works out whether access is allowed now, books a broadcast to ScheduleReceiver at the
 * next boundary and switches the alias to match. reconcileIfNeeded compares the expected alias
 * state and the stored reservation details with current facts, and calls reconcile only on a
 * mismatch. Exact alarms are used when permitted, inexact ones otherwise, and each reservation and
 * launcher change goes to LauncherDiagnostics.
 */
package com.zenvano.browser

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import java.time.Instant
import java.time.ZoneId

object Scheduler {
    private const val TAG = "SubmarineScheduler"
    private const val ALIAS_CLASS = "com.zenvano.browser.BrowserLauncherAlias"

    fun reconcile(context: Context, source: String = "unspecified") {
        val store = ScheduleStore(context)
        val now = System.currentTimeMillis()
        // With no schedule in force, the alarm is cancelled and the alias is forced on so the icon
        // stays visible.
        if (!store.configured || store.alwaysSurfaced) {
            scheduleNext(context, null)
            setLauncher(context, true, "${source}_initial_setup")
            return
        }
        // The same millisecond reading feeds both the local-time policy and the test cycle, so
        // both judge one instant.
        val localNow = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDateTime()
        val allowed = store.isAllowed(localNow, now)
        scheduleNext(context, nextBoundaryMillis(store, now))
        setLauncher(context, allowed, source)
    }

    /**
     * Before Android 12 (S), exact alarms need no special access.
     */
    fun exactAlarmsAllowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    fun timingDescription(context: Context): String =
        if (exactAlarmsAllowed(context)) {
            "正確なアラーム：許可済み（省電力やホームアプリによる遅れは残る場合があります）"
        } else {
            "正確なアラーム：未許可。現在は通常方式のため、浮上・潜航が数分以上遅れる場合があります"
        }

    fun openTimingSettings(activity: Activity) {
        // The exact-alarm settings screen exists only from Android 12, so older versions simply
        // return.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val intent = Intent(
            "android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
            Uri.parse("package:${activity.packageName}")
        )
        // If no activity can handle the intent, a toast asks the user to check the alarm setting
        // by hand.
        runCatching { activity.startActivity(intent) }
            .onFailure {
                Ui.toast(activity, "端末の設定で、このアプリの「アラームとリマインダー」を確認してください")
            }
    }

    fun reconcileIfNeeded(context: Context, source: String) {
        val store = ScheduleStore(context)
        // Unlike reconcile, this counts an unconfigured store as wanting the alias enabled;
        // isAllowed with its defaults uses the current clock.
        val desired = if (!store.configured || store.isAllowed()) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        val actual = context.packageManager.getComponentEnabledSetting(
            ComponentName(context.packageName, ALIAS_CLASS)
        )
        val diagnostics = context.getSharedPreferences("launcher_diagnostics", Context.MODE_PRIVATE)
        // A missing key reads as 0, which makes boundaryMissed true.
        val nextBoundary = diagnostics.getLong("reserved_for", 0L)
        val exactStateChanged = diagnostics.getBoolean("exact_access", false) != exactAlarmsAllowed(context)
        val boundaryMissed = nextBoundary <= System.currentTimeMillis()
        val usesSchedule = store.configured && !store.alwaysSurfaced
        // Reconciles when the alias has the wrong state, when a reservation is still stored
        // although no schedule is in use, or, with a schedule, when the stored time has passed or
        // the exact-alarm access differs from the stored flag.
        if (actual != desired || (!usesSchedule && nextBoundary != 0L) ||
            (usesSchedule && (boundaryMissed || exactStateChanged))
        ) {
            reconcile(context, source)
        }
    }

    private fun scheduleNext(context: Context, nextMillis: Long?) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // The fixed request code 1001 and the identical intent give the same PendingIntent each
        // time, so each booking replaces or cancels the one existing alarm instead of adding
        // another.
        val pending = PendingIntent.getBroadcast(
            context,
            1001,
            Intent(context, ScheduleReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val canScheduleExact = exactAlarmsAllowed(context)
        val reservationMode = when {
            nextMillis == null -> {
                alarmManager.cancel(pending)
                "none"
            }
            // Access can still be revoked between the check and this call, so a SecurityException
            // falls back to an inexact alarm.
            canScheduleExact -> try {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, nextMillis, pending
                )
                "exact"
            } catch (_: SecurityException) {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, nextMillis, pending
                )
                "inexact"
            }
            else -> {
                // Without exact access, the system may deliver the alarm late, especially while
                // the device is idle.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, nextMillis, pending
                )
                "inexact"
            }
        }
        LauncherDiagnostics.recordReservation(
            context, nextMillis, reservationMode, canScheduleExact
        )
    }

    private fun setLauncher(context: Context, enabled: Boolean, source: String) {
        val component = ComponentName(context.packageName, ALIAS_CLASS)
        val pm = context.packageManager
        val desiredState = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        val beforeState = pm.getComponentEnabledSetting(component)

        // The component is written only when its state differs; DONT_KILL_APP keeps the process
        // alive, and SYNCHRONOUS on Android 13+ completes the change before the re-read below.
        if (beforeState != desiredState) {
            val flags = PackageManager.DONT_KILL_APP or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) PackageManager.SYNCHRONOUS else 0
            pm.setComponentEnabledSetting(component, desiredState, flags)
        }

        // Re-reading records the state that actually resulted, not only the one requested.
        val afterState = pm.getComponentEnabledSetting(component)
        val now = System.currentTimeMillis()
        LauncherDiagnostics.record(
            context = context,
            timestamp = now,
            source = source,
            allowed = enabled,
            before = beforeState,
            desired = desiredState,
            after = afterState
        )
        Log.i(
            TAG,
            "alias=$ALIAS_CLASS source=$source allowed=$enabled " +
                "before=$beforeState desired=$desiredState after=$afterState"
        )
    }

    /**
     * Null means no alarm is needed. In test mode the boundary comes from FiveMinuteTestCycle;
     * otherwise AccessPolicy's local boundary is converted to epoch milliseconds in the system
     * zone, and a null boundary stays null, which cancels the alarm.
     */
    internal fun nextBoundaryMillis(store: ScheduleStore, nowMillis: Long): Long? =
        when {
            !store.configured || store.alwaysSurfaced -> null
            store.testModeEnabled -> FiveMinuteTestCycle.nextBoundaryMillis(
                nowMillis,
                store.testModeStartedAt
            )
            else -> {
                val zone = ZoneId.systemDefault()
                val now = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDateTime()
                AccessPolicy.nextBoundary(now, store.all())
                    ?.atZone(zone)?.toInstant()?.toEpochMilli()
            }
        }
}
