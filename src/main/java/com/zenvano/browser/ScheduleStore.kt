/*
 * Stores a weekly per-day access window and the mode flags in the "schedule" SharedPreferences
 * file, and decides whether access is allowed right now. Every getter reads the stored value on
 * each call, so callers always see the last committed write. isAllowed tries the modes in a fixed
 * order, and save validates the input and then writes everything in one commit.
 */
package com.zenvano.browser

import android.content.Context
import android.content.SharedPreferences

import java.time.DayOfWeek
import java.time.LocalDateTime

class ScheduleStore(context: Context) {
    private val prefs = context.getSharedPreferences("schedule", Context.MODE_PRIVATE)

    val configured: Boolean get() = prefs.getBoolean("configured", false)
    /**
     * Defaults to the inverse of configured, so a fresh install counts as always surfaced until
     * the first save turns it off.
     */
    val alwaysSurfaced: Boolean get() = prefs.getBoolean("always_surfaced", !configured)
    val ready: Boolean get() = configured || alwaysSurfaced

    /**
     * Turning this off is refused without writing until a schedule exists; otherwise ready would
     * be false with no schedule to fall back on.
     */
    fun setAlwaysSurfaced(enabled: Boolean): Boolean =
        if (enabled || configured) prefs.edit().putBoolean("always_surfaced", enabled).commit() else false
    val adBlockEnabled: Boolean get() = prefs.getBoolean("ad_block", true)
    val testModeEnabled: Boolean get() = prefs.getBoolean("test_mode", false)
    val testModeStartedAt: Long get() = prefs.getLong("test_mode_started_at", 0L)

    /**
     * Keys use DayOfWeek.value, 1 for Monday through 7 for Sunday; an unsaved day defaults to
     * enabled from 420 to 1320 minutes (07:00–22:00).
     */
    fun window(day: DayOfWeek): DayWindow = DayWindow(
        enabled = prefs.getBoolean("${day.value}_on", true),
        startMinutes = prefs.getInt("${day.value}_start", 7 * 60),
        endMinutes = prefs.getInt("${day.value}_end", 22 * 60)
    )

    fun all(): Map<DayOfWeek, DayWindow> = DayOfWeek.entries.associateWith { window(it) }

    /**
     * Always-surfaced wins over test mode, and test mode wins over the weekly windows.
     */
    fun isAllowed(now: LocalDateTime = LocalDateTime.now(), nowMillis: Long = System.currentTimeMillis()): Boolean =
        when {
            alwaysSurfaced -> true
            testModeEnabled -> FiveMinuteTestCycle.isAllowed(nowMillis, testModeStartedAt)
            else -> AccessPolicy.isAllowed(now, all())
        }

    fun save(
        windows: Map<DayOfWeek, DayWindow>,
        adBlock: Boolean,
        testMode: Boolean
    ): Boolean {
        // A rejected schedule writes nothing, so the previous settings stay in force.
        if (!ScheduleValidation.isValid(windows)) return false
        // The old values are captured first because the choice of cycle start and the first-save
        // handling depend on the state before this save.
        val wasTestMode = testModeEnabled
        val wasConfigured = configured
        val editor = prefs.edit()

        windows.forEach { (day, w) ->
            editor
                .putBoolean("${day.value}_on", w.enabled)
                .putInt("${day.value}_start", w.startMinutes)
                .putInt("${day.value}_end", w.endMinutes)
        }

        val now = System.currentTimeMillis()
        editor
            .putBoolean("ad_block", adBlock)
            .putBoolean("test_mode", testMode)
            .putLong(
                "test_mode_started_at",
                when {
                    !testMode -> 0L
                    // Re-saving while test mode stays on keeps the running cycle; turning it off
                    // stores 0, and turning it on starts a new cycle now.
                    wasTestMode && testModeStartedAt > 0L -> testModeStartedAt
                    else -> now
                }
            )
            .putBoolean("configured", true)
            .putLong("schedule_updated_at", now)

        // The first save switches always-surfaced off so the new schedule takes effect; later
        // saves leave the user's choice alone.
        if (!wasConfigured) editor.putBoolean("always_surfaced", false)
        return editor.commit()
    }

    val updatedAt: Long get() = prefs.getLong("schedule_updated_at", 0L)
}
