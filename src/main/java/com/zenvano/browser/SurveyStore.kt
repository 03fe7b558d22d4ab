/*
 * Decides when to offer a short survey. It records visits on up to three distinct local calendar
 * days. due becomes true once all three days are seen, at least three days have passed since the
 * first visit, fewer than two surveys are completed, none is pending and the stored next time has
 * passed. Prompting or opening pushes the next time one week out; finishing sets it two weeks out
 * after completion and one week otherwise.
 */
package com.zenvano.browser

import android.content.Context

import java.time.Instant
import java.time.ZoneId

class SurveyStore(context: Context) {
    private val prefs = context.getSharedPreferences("mini_survey_v1", Context.MODE_PRIVATE)
    fun visit(now: Long) {
        val day = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        val days = prefs.getStringSet("days", emptySet())!!.toMutableSet()
        // Only a new day, while fewer than three are stored, triggers a write. The inner apply is
        // Kotlin's scope function and records "first" once; the final apply() saves the editor
        // asynchronously.
        if (days.size < 3 && days.add(day)) prefs.edit().putStringSet("days", days)
            .apply { if (!prefs.contains("first")) putLong("first", now) }.apply()
    }
    fun due(now: Long) = count < 2 && !pending && prefs.contains("first") &&
        prefs.getStringSet("days", emptySet())!!.size >= 3 &&
        now - prefs.getLong("first", now) >= 3 * DAY && now >= prefs.getLong("next", 0)
    fun prompted(now: Long) { prefs.edit().putLong("next", now + 7 * DAY).apply() }
    fun opened(now: Long) = prefs.edit().putBoolean("pending", true).putLong("next", now + 7 * DAY).apply()
    fun finishPending(completed: Boolean, now: Long) {
        if (!pending) return
        prefs.edit().putBoolean("pending", false)
            .putInt("completed", (count + if (completed) 1 else 0).coerceAtMost(2))
            .putLong("next", now + (if (completed) 14 else 7) * DAY).apply()
    }
    val count: Int get() = prefs.getInt("completed", 0).coerceIn(0, 2)
    val pending: Boolean get() = prefs.getBoolean("pending", false)
    companion object { const val DAY = 24 * 60 * 60 * 1000L }
}
