package com.zenvano.browser

import java.util.Locale

/** "HH:mm" text for minutes of the day; 1440, the end of a day, is "24:00". */
object TimeEntry {
    private val pattern = Regex("(\\d{1,2}):(\\d{2})")

    /**
     * 545 gives "09:05" and 1440 gives "24:00".
     */
    fun format(minutes: Int): String = String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60)

    /** Minutes from 00:00 to 24:00, or null for any other text. */
    fun parse(text: String): Int? {
        val (hours, minutes) = pattern.matchEntire(text.trim())?.destructured ?: return null
        val total = hours.toInt() * 60 + minutes.toInt()
        // "7:00" gives 420 and "24:00" gives 1440. "7:75" fails the minutes check, and "24:01"
        // (1441) fails the end-of-day limit.
        return total.takeIf { minutes.toInt() < 60 && total <= 1440 }
    }
}
