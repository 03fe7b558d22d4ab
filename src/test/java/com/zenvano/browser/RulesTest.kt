/*
 * Checks the rules the screens rely on: AccessPolicy's allowed check and next boundary over a week
 * of DayWindows, FiveMinuteTestCycle's alternation, ScheduleValidation, AdBlocker host matching,
 * the URL checks in MiniSupport and ProductSurvey, and SurveyStore's invitation timing. All dates
 * are counted from one fixed Monday, so weekday steps are exact.
 */
package com.zenvano.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.DayOfWeek.FRIDAY
import java.time.DayOfWeek.MONDAY
import java.time.DayOfWeek.TUESDAY
import java.time.DayOfWeek.WEDNESDAY
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A Monday; plusDays(n) steps to the following weekdays.
     */
    private val monday = LocalDate.of(2026, 12, 14)

    @Test
    fun accessWindowsAreHalfOpenAndMissingOrDisabledDaysAreClosed() {
        // 540–1020 is 09:00–17:00: 09:00 is inside but 17:00 and 08:59 are not, so a window
        // includes its start and excludes its end; a disabled Tuesday and an absent Wednesday are
        // both closed.
        val windows = mapOf(MONDAY to DayWindow(true, 540, 1020), TUESDAY to DayWindow(false, 0, 1440))
        assertTrue(AccessPolicy.isAllowed(monday.atTime(9, 0), windows))
        assertFalse(AccessPolicy.isAllowed(monday.atTime(17, 0), windows))
        assertFalse(AccessPolicy.isAllowed(monday.atTime(8, 59), windows))
        assertFalse(AccessPolicy.isAllowed(monday.plusDays(1).atTime(12, 0), windows))
        assertFalse(AccessPolicy.isAllowed(monday.plusDays(2).atTime(12, 0), windows))
    }

    @Test
    fun nextBoundarySkipsClosedDaysAndEndsAtMidnight() {
        // Monday runs 09:00–24:00, Tuesday is disabled and Friday runs 07:00–08:00. From Monday
        // 08:00 the next change is 09:00, then Monday's midnight end, then Friday 07:00 skipping
        // Tuesday, then next Monday 09:00; a week with no enabled day gives null.
        val windows = mapOf(MONDAY to DayWindow(true, 540, 1440), TUESDAY to DayWindow(false, 60, 120), FRIDAY to DayWindow(true, 420, 480))
        assertEquals(monday.atTime(9, 0), AccessPolicy.nextBoundary(monday.atTime(8, 0), windows))
        assertEquals(monday.plusDays(1).atStartOfDay(), AccessPolicy.nextBoundary(monday.atTime(9, 0), windows))
        assertEquals(monday.plusDays(4).atTime(7, 0), AccessPolicy.nextBoundary(monday.plusDays(1).atStartOfDay(), windows))
        assertEquals(monday.plusDays(7).atTime(9, 0), AccessPolicy.nextBoundary(monday.plusDays(4).atTime(8, 0), windows))
        assertNull(AccessPolicy.nextBoundary(monday.atTime(8, 0), mapOf(WEDNESDAY to DayWindow(false, 0, 60))))
    }

    @Test
    fun fiveMinuteCycleAlternatesFromItsStart() {
        // From start the cycle is allowed in even intervals and closed in odd ones, and closed
        // before start; a start of 0 turns it off, giving false and null.
        val start = 1_000_000L
        val interval = FiveMinuteTestCycle.INTERVAL_MILLIS
        assertTrue(FiveMinuteTestCycle.isAllowed(start, start))
        assertFalse(FiveMinuteTestCycle.isAllowed(start + interval, start))
        assertTrue(FiveMinuteTestCycle.isAllowed(start + 2 * interval + 1, start))
        assertFalse(FiveMinuteTestCycle.isAllowed(start - 1, start))
        assertFalse(FiveMinuteTestCycle.isAllowed(start, 0L))
        assertEquals(start, FiveMinuteTestCycle.nextBoundaryMillis(0L, start))
        // nextBoundaryMillis takes now then start: from before start the boundary is start, and
        // from start + interval it is start + 2 * interval.
        assertEquals(start + 2 * interval, FiveMinuteTestCycle.nextBoundaryMillis(start + interval, start))
        assertNull(FiveMinuteTestCycle.nextBoundaryMillis(start, 0L))
    }

    @Test
    fun validationWantsOneOpenDayWithStartBeforeEndAndNoWholeDay() {
        // A disabled day's times are never checked, even with its start after its end; an enabled
        // day needs start < end ≤ 1440 and must not be the whole 0–1440 day.
        val closed = DayWindow(false, 900, 100)
        assertTrue(ScheduleValidation.isValid(mapOf(MONDAY to DayWindow(true, 1, 1440), TUESDAY to closed)))
        assertFalse(ScheduleValidation.isValid(mapOf(MONDAY to closed)))
        assertFalse(ScheduleValidation.isValid(mapOf(MONDAY to DayWindow(true, 600, 600))))
        assertFalse(ScheduleValidation.isValid(mapOf(MONDAY to DayWindow(true, 0, 1440))))
        assertFalse(ScheduleValidation.isValid(mapOf(MONDAY to DayWindow(true, 600, 1441))))
    }

    @Test
    fun adBlockerMatchesListedHostsAndTheirSubdomainsOnly() {
        // Matching ignores case and a trailing dot and covers subdomains, but not look-alike
        // names, listed names followed by other domains, non-http schemes, or anything while
        // disabled.
        assertTrue(AdBlocker.isBlocked("https://doubleclick.net/x"))
        assertTrue(AdBlocker.isBlocked("http://Stats.G.DoubleClick.net./pixel"))
        assertFalse(AdBlocker.isBlocked("https://notdoubleclick.net/x"))
        assertFalse(AdBlocker.isBlocked("https://doubleclick.net.example.com/x"))
        assertFalse(AdBlocker.isBlocked("ftp://doubleclick.net/x"))
        assertFalse(AdBlocker.isBlocked("https://doubleclick.net/x", enabled = false))
    }

    @Test
    fun linkAndSurveyAddressesAreCheckedBeforeUse() {
        // Only https is accepted, with no user info, no empty host and no spaces.
        assertTrue(MiniSupport.validUrl("https://example.com/about"))
        listOf("http://example.com/", "https://user@example.com/", "https:///path", "https://exa mple.com/")
            .forEach { assertFalse(it, MiniSupport.validUrl(it)) }
        // acceptedUrl trims its input and returns the parsed address; an empty path, an explicit
        // port, http, another path or empty text gives null.
        assertEquals("/forms/d/e/1/viewform", ProductSurvey.acceptedUrl(" https://docs.google.com/forms/d/e/1/viewform ")?.path)
        assertTrue(ProductSurvey.acceptedUrl("https://forms.gle/abc") != null)
        listOf("https://forms.gle/", "https://docs.google.com:443/forms/x", "http://forms.gle/abc", "https://docs.google.com/document/x", "")
            .forEach { assertNull(it, ProductSurvey.acceptedUrl(it)) }
    }

    @Test
    fun surveyIsDueAfterThreeDaysOfUseAndSettlesOnlyAnOpenedForm() {
        val store = SurveyStore(RuntimeEnvironment.getApplication())
        val day = SurveyStore.DAY
        val first = 100 * day
        // Visits on day 100 and twice on day 101 count two days; a visit on day 102 makes three,
        // and the survey is due exactly three days after the first.
        store.visit(first); store.visit(first + day); store.visit(first + day + 1)
        assertFalse("two days of use", store.due(first + 3 * day))
        store.visit(first + 2 * day)
        assertFalse(store.due(first + 3 * day - 1))
        assertTrue(store.due(first + 3 * day))
        // finishPending counts nothing until a form has been opened; after opened, the survey is
        // not due until finishPending records the answer.
        store.finishPending(true, first + 3 * day)
        assertEquals("nothing was opened", 0, store.count)
        store.opened(first + 3 * day)
        assertFalse(store.due(first + 20 * day))
        store.finishPending(true, first + 4 * day)
        assertEquals(1, store.count)
        // After one answer the next invitation comes at 18 days after the first visit, and a
        // second answer ends them.
        assertFalse(store.due(first + 18 * day - 1))
        assertTrue(store.due(first + 18 * day))
        store.opened(first + 18 * day); store.finishPending(true, first + 18 * day)
        assertFalse("two answers end the invitations", store.due(first + 100 * day))
    }
}
