/*
 * Holds one day's enabled flag and its start and end minutes.
 */
package com.zenvano.browser

data class DayWindow(val enabled: Boolean, val startMinutes: Int, val endMinutes: Int)
