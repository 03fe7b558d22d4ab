/*
 * Checks how ScheduleStore decides when the launcher alias may show, and how Scheduler,
 * LauncherDiagnostics and MiniDiagnostics act on that decision, under Robolectric. Each test saves
 * a weekly schedule, then changes one input at a time and checks the result. The inputs are the
 * clock passed in, the test-mode start, always-surfaced, the alias's enabled state, the stored
 * reservation and the exact-alarm permission. A shared preferences file and the shadow
 * AlarmManager let the tests read and change what Scheduler books and records.
 */
package com.zenvano.browser

import android.app.AlarmManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import java.time.DayOfWeek
import java.time.DayOfWeek.MONDAY
import java.time.DayOfWeek.TUESDAY
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class SchedulingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = ScheduleStore(app)
    private val alias = ComponentName(app, "com.zenvano.browser.BrowserLauncherAlias")
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val diagnostics = app.getSharedPreferences("launcher_diagnostics", 0)
    /**
     * Must fall on a Monday, since the tests pair it with MONDAY windows and reach other weekdays
     * through plusDays.
     */
    private val monday = LocalDate.of(2026, 12, 14)

    /**
     * Builds all seven days: named days are open over the given minute range, first to last, and
     * every other day is closed. The bounds on closed days are filler.
     */
    private fun week(vararg open: Pair<DayOfWeek, IntRange>) =
        DayOfWeek.entries.associateWith { day -> open.toMap()[day]?.let { DayWindow(true, it.first, it.last) } ?: DayWindow(false, 420, 1320) }

    /**
     * Uses the system zone, so local times in the tests line up with the epoch values the store
     * and diagnostics are given.
     */
    private fun millis(time: LocalDateTime) = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Reduces each issue to an (action, title) pair so whole lists can be compared at once.
     */
    private fun issues(nowMillis: Long = System.currentTimeMillis()) = MiniDiagnostics.capture(app, nowMillis).issues.map { it.action to it.title }

    @Test
    fun alwaysSurfacedWinsOverTestModeWhichWinsOverTheWindows() {
        assertTrue(store.save(week(MONDAY to 540..1020), adBlock = true, testMode = true))
        assertFalse(store.alwaysSurfaced)
        val started = store.testModeStartedAt
        // Monday at 10:00 lies inside the 540..1020 window, yet it is refused one interval after
        // test mode began: test mode overrides the windows.
        assertFalse(store.isAllowed(monday.atTime(10, 0), started + FiveMinuteTestCycle.INTERVAL_MILLIS))
        // A closed Sunday is allowed at the very start of test mode, which shows test mode
        // ignoring the windows in that direction too.
        assertTrue(store.isAllowed(monday.plusDays(6).atTime(10, 0), started))
        assertTrue(store.setAlwaysSurfaced(true))
        assertTrue(store.isAllowed(monday.plusDays(6).atTime(10, 0), started + FiveMinuteTestCycle.INTERVAL_MILLIS))

        // Writes the start time straight into storage so the next save can be seen keeping it
        // rather than restarting the cycle.
        app.getSharedPreferences("schedule", 0).edit().putLong("test_mode_started_at", 1234L).commit()
        store.save(week(MONDAY to 540..1020), adBlock = false, testMode = true)
        assertEquals(1234L, store.testModeStartedAt)
        assertTrue("a later save keeps always-surfaced", store.alwaysSurfaced)
        // Saving with test mode off resets the start to 0 and carries the new ad-block flag
        // through.
        store.save(week(MONDAY to 540..1020), adBlock = false, testMode = false)
        assertEquals(0L, store.testModeStartedAt)
        assertFalse(store.adBlockEnabled)
    }

    @Test
    fun reconcileBooksTheNextBoundaryExactlyWhenAllowedAndSetsTheAlias() {
        // Now is closed and the next opening is tomorrow at 08:30, so the alias must end up
        // disabled with an alarm booked at that instant.
        val boundary = store.closedUntilTomorrow()
        Scheduler.reconcile(app, "test")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(alias))
        assertEquals(boundary, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        // Without exact-alarm permission the alarm is booked with a heuristic (inexact) window,
        // and the diagnostics text reports it.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms.peekNextScheduledAlarm()!!.windowLengthMs)
        assertTrue(LauncherDiagnostics.describeCurrent(app).contains("最後の予約方式：inexact"))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Scheduler.reconcile(app, "test")
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.peekNextScheduledAlarm()!!.windowLengthMs)
    }

    @Test
    fun firedAlarmIsRecordedAndReconciles() {
        store.closedUntilTomorrow()
        Scheduler.reconcile(app, "test")
        // Enables the alias by hand so that only the fired alarm's reconcile can turn it back to
        // disabled.
        app.packageManager.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        ShadowLooper.idleMainLooper()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(alias))
        assertTrue(LauncherDiagnostics.describe(app).contains("Last source: alarm"))
        assertTrue(diagnostics.getLong("last_alarm_received", 0L) > 0L)
    }

    @Test
    fun reconcileIfNeededOnlyWhenTheAliasIsWrongTheBoundaryPassedOrExactAccessChanged() {
        store.closedUntilTomorrow()
        Scheduler.reconcile(app, "before")
        // Nothing is out of date here, so the recorded source must stay "before".
        Scheduler.reconcileIfNeeded(app, "needless")
        assertTrue(LauncherDiagnostics.describe(app).contains("Last source: before"))
        app.packageManager.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
        Scheduler.reconcileIfNeeded(app, "alias")
        assertTrue(LauncherDiagnostics.describe(app).contains("Last source: alias"))
        // A reservation at epoch millisecond 1 is long past, so the booked boundary counts as
        // missed.
        diagnostics.edit().putLong("reserved_for", 1L).commit()
        Scheduler.reconcileIfNeeded(app, "missed")
        assertTrue(LauncherDiagnostics.describe(app).contains("Last source: missed"))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Scheduler.reconcileIfNeeded(app, "exact")
        assertTrue(LauncherDiagnostics.describe(app).contains("Last source: exact"))
    }

    @Test
    fun remainingTimeAndNextChangesWalkAcrossAdjoiningWindows() {
        // Before any save, no time is open, so no remaining time is reported.
        assertNull(ScheduleStatus.remainingMillis(store, millis(monday.atTime(10, 0))))
        store.save(week(MONDAY to 600..1440, TUESDAY to 0..120), adBlock = true, testMode = false)
        val elevenPm = millis(monday.atTime(23, 0))
        // At 23:00, Monday runs to 1440 and Tuesday opens at 0 and runs to 120, so the two windows
        // merge: 1 hour to midnight plus 2 hours gives 3 hours.
        assertEquals(3 * 3_600_000L, ScheduleStatus.remainingMillis(store, elevenPm))
        assertNull(ScheduleStatus.remainingMillis(store, millis(monday.atTime(9, 0))))
        // Returns the next opening paired with the next closing. At 23:00 the next opening is the
        // following Monday at 10:00 and the closing is Tuesday 02:00, skipping the midnight seam.
        assertEquals(millis(monday.plusDays(7).atTime(10, 0)) to millis(monday.atTime(23, 0).plusHours(3)), MiniDiagnostics.nextChanges(store, elevenPm))
        // At 09:00 the opening comes first (10:00), and the closing still skips midnight to
        // Tuesday 02:00.
        assertEquals(millis(monday.atTime(10, 0)) to millis(monday.plusDays(1).atTime(2, 0)), MiniDiagnostics.nextChanges(store, millis(monday.atTime(9, 0))))
    }

    @Test
    fun diagnosticsListTheRepairTimingAndBatteryIssuesUntilEachIsMended() {
        // With no schedule saved, a repair issue is the only one listed.
        assertEquals(listOf(MiniDiagnostics.Action.REPAIR to "初回の起動入口を表示できます"), issues())
        store.closedUntilTomorrow()
        assertEquals(
            listOf(MiniDiagnostics.Action.REPAIR, MiniDiagnostics.Action.TIMING, MiniDiagnostics.Action.BATTERY),
            issues().map { it.first },
        )
        app.packageManager.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
        // The wrong alias state changes the repair issue's title.
        assertEquals("入口の設定が現在のモードと一致していません", issues()[0].second)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        Scheduler.reconcile(app, "test")
        // Exact permission, the battery exemption and a fresh reconcile clear all three issues.
        assertEquals(emptyList<Any>(), issues())
        diagnostics.edit().putLong("reserved_for", 1L).commit()
        assertEquals(listOf(MiniDiagnostics.Action.REPAIR to "次の切替予約を確認できません"), issues())
        // Reconcile found the alias ENABLED (set by hand above), wanted DISABLED and left it
        // DISABLED.
        assertTrue(LauncherDiagnostics.describe(app).contains("Before / desired / after: ENABLED / DISABLED / DISABLED"))
    }

    @Test
    fun alarmDelayIsReceiptLessTheBookedTime() {
        LauncherDiagnostics.recordReservation(app, 60_000L)
        LauncherDiagnostics.recordAlarmReceived(app, 65_500L)
        // 65,500 − 60,000 = 5,500 ms is shown as 5 seconds, so the fraction is dropped rather than
        // rounded.
        assertTrue(LauncherDiagnostics.describeCurrent(app).contains("受信の遅れ：5秒"))
    }
}
