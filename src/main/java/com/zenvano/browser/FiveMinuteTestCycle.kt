/*
 * Computes a five-minute on/off test cycle from a recorded start time, where a start of zero or
 * less turns the cycle off.
 */
package com.zenvano.browser

internal object FiveMinuteTestCycle {
    const val INTERVAL_MILLIS = 5 * 60 * 1000L

    // Allowed during the even-numbered intervals counted from the start time.
    fun isAllowed(nowMillis: Long, startedAtMillis: Long): Boolean =
        startedAtMillis > 0L &&
            nowMillis >= startedAtMillis &&
            ((nowMillis - startedAtMillis) / INTERVAL_MILLIS) % 2L == 0L

    /**
     * Example: 7 minutes after the start falls in interval 1, so the next boundary is the start
     * plus 10 minutes.
     */
    fun nextBoundaryMillis(nowMillis: Long, startedAtMillis: Long): Long? = when {
        startedAtMillis <= 0L -> null
        nowMillis < startedAtMillis -> startedAtMillis
        else -> startedAtMillis +
            (((nowMillis - startedAtMillis) / INTERVAL_MILLIS) + 1L) * INTERVAL_MILLIS
    }
}
