/*
 * Decides whether a weekday window map allows access at a given local time, and finds the next
 * time that answer can change; both treat a window as start inclusive to end exclusive, in minutes
 * since midnight.
 */
package com.zenvano.browser

import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.LocalTime

/** Pure time rules, independent from Android components. */
object AccessPolicy {
    fun isAllowed(now: LocalDateTime, windows: Map<DayOfWeek, DayWindow>): Boolean {
        val window = windows[now.dayOfWeek] ?: return false
        if (!window.enabled) return false
        val minute = now.hour * 60 + now.minute
        // For example, start 480 and end 1020 allow 08:00 but not 17:00.
        return minute >= window.startMinutes && minute < window.endMinutes
    }

    /** First future on/off boundary within the next eight local days. */
    fun nextBoundary(now: LocalDateTime, windows: Map<DayOfWeek, DayWindow>): LocalDateTime? {
        for (offset in 0..7) {
            val day = now.toLocalDate().plusDays(offset.toLong())
            val window = windows[day.dayOfWeek] ?: continue
            if (!window.enabled) continue
            val start = day.atTime(LocalTime.of(window.startMinutes / 60, window.startMinutes % 60))
            // End 1440 means the next midnight, because LocalTime.of cannot take hour 24.
            val end = if (window.endMinutes == 1440) day.plusDays(1).atStartOfDay()
                      else day.atTime(LocalTime.of(window.endMinutes / 60, window.endMinutes % 60))
            // This returns on the first enabled day with a boundary after now; if both are past,
            // the loop moves to the next day.
            return listOf(start, end).filter { it.isAfter(now) }.minOrNull() ?: continue
        }
        return null
    }
}
