/*
 * Accepts a schedule only if at least one day is enabled and every enabled day satisfies 0 ≤ start
 * < end ≤ 1440, excluding the full 0–1440 day; disabled days are not checked.
 */
package com.zenvano.browser

import java.time.DayOfWeek

object ScheduleValidation {
    fun isValid(windows: Map<DayOfWeek, DayWindow>): Boolean =
        windows.values.any { it.enabled } && windows.values.none { window ->
            window.enabled && (
                window.startMinutes !in 0..1439 ||
                    window.endMinutes !in 1..1440 ||
                    window.startMinutes >= window.endMinutes ||
                    (window.startMinutes == 0 && window.endMinutes == 1440)
                )
        }
}
