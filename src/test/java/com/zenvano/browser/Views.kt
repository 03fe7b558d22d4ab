package com.zenvano.browser

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId

/** Every view under this one, depth first. */
fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

/** The visible view showing this text or described by it, as a user finds it on the screen. */
fun View.find(label: String): View = all().first {
    // isShown also needs every ancestor to be visible, and first throws when no view matches.
    it.isShown && ((it as? TextView)?.text?.toString() == label || it.contentDescription == label)
}

fun Activity.find(label: String): View = window.decorView.find(label)

fun Activity.click(label: String) = find(label).performClick()

/** Saves a week open only tomorrow from 08:30, so now is closed whatever the time of day; gives that opening. */
fun ScheduleStore.closedUntilTomorrow(): Long {
    // 510 is 08:30 and 1440 is the end of the day; every other day, today included, is closed.
    val tomorrow = LocalDate.now().plusDays(1)
    save(DayOfWeek.entries.associateWith { DayWindow(it == tomorrow.dayOfWeek, 510, 1440) }, adBlock = true, testMode = false)
    return tomorrow.atTime(8, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}
