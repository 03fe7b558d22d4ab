/*
 * Opens the schedule screen from RecoveryActivity's button, fills weekday rows through their child
 * views and saves, then checks the stored windows, the ad-block flag, the launcher alias state and
 * the next AlarmManager alarm. It also covers refused entries, the always-surfaced switch before
 * and after a first save, and unsaved entries across rotation. Times are taken from the real
 * clock, so each expectation is computed from now.
 */
package com.zenvano.browser

import android.app.AlarmManager
import android.content.ComponentName
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.content.res.Configuration
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class ScheduleActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = ScheduleStore(app)
    private val now = LocalDateTime.now()
    private val today = now.dayOfWeek
    /**
     * Minutes since midnight, e.g. 14:35 gives 875.
     */
    private val minute = now.hour * 60 + now.minute

    private fun aliasState() =
        app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.zenvano.browser.BrowserLauncherAlias"))

    private fun alarm() = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()

    /**
     * Epoch millis for a local day plus minutes in the system zone, the form AlarmManager's
     * trigger time uses.
     */
    private fun millis(day: LocalDate, minutes: Int) =
        day.atStartOfDay().plusMinutes(minutes.toLong()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Opens the schedule screen as a user does, from the recovery screen's button. */
    private fun openSchedule(): ScheduleActivity {
        val recovery = Robolectric.buildActivity(RecoveryActivity::class.java).setup().get()
        recovery.click("浮上時間を設定")
        // Starts the schedule screen from the intent the recovery screen fired.
        return Robolectric.buildActivity(ScheduleActivity::class.java, shadowOf(recovery).nextStartedActivity).setup().get()
    }

    /** The day's row: its check box, start, "〜" and end. */
    private fun ScheduleActivity.row(day: DayOfWeek) =
        find(listOf("月", "火", "水", "木", "金", "土", "日")[day.value - 1] + "曜日").parent as ViewGroup

    /**
     * Children 0, 1 and 3 are the check box, start and end; 2 is the "〜" separator.
     */
    private fun ScheduleActivity.day(day: DayOfWeek, on: Boolean, start: String = "07:00", end: String = "22:00") {
        val row = row(day)
        (row.getChildAt(0) as CheckBox).isChecked = on
        (row.getChildAt(1) as EditText).setText(start)
        (row.getChildAt(3) as EditText).setText(end)
    }

    /** Only today is on, from up to an hour ago to up to an hour ahead, so now is inside. */
    private fun ScheduleActivity.onlyTodayAroundNow(): Int {
        // Keeps the window inside the day: at 00:20 it starts at 00:00, at 23:30 it ends at 24:00.
        val end = (minute + 60).coerceAtMost(1440)
        DayOfWeek.entries.forEach { day(it, false) }
        day(today, true, TimeEntry.format((minute - 60).coerceAtLeast(0)), TimeEntry.format(end))
        return end
    }

    @Test
    fun goodSavesStoreTheWeekAndTheAliasFollowsEachSchedule() {
        val first = openSchedule()
        val end = first.onlyTodayAroundNow()
        // Blocking is on by default, so this click turns it off.
        first.click("広告ブロック")
        first.click("保存")
        assertFalse(store.adBlockEnabled || AdBlocker.enabled)
        AdBlocker.enabled = true
        assertTrue(first.isFinishing)
        assertEquals(DayWindow(true, (minute - 60).coerceAtLeast(0), end), store.window(today))
        assertFalse(store.window(today.plus(1)).enabled)
        // Now is inside today's window, so the alias is enabled and the next alarm is today's
        // window end.
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, aliasState())
        assertEquals(millis(now.toLocalDate(), end), alarm()!!.triggerAtTime)

        val second = openSchedule()
        DayOfWeek.entries.forEach { second.day(it, false) }
        second.day(today.plus(1), true, "08:30", "24:00")
        second.click("保存")
        // With only tomorrow open the alias is disabled and the alarm is tomorrow at 08:30.
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, aliasState())
        assertEquals(millis(now.toLocalDate().plusDays(1), 8 * 60 + 30), alarm()!!.triggerAtTime)
    }

    @Test
    fun badEntriesAreRefusedWithTheirMessageAndStoreNothing() {
        val screen = openSchedule()
        // 22:00–07:00 parses but fails validation, while 7時 fails parsing; neither stores anything
        // or closes the screen.
        screen.day(today, true, "22:00", "07:00")
        screen.click("保存")
        assertEquals("1日以上を有効にし、開始を終了より前にしてください（00:00〜24:00の終日は設定できません）", ShadowToast.getTextOfLatestToast())
        screen.day(today, true, "7時", "22:00")
        screen.click("保存")
        assertEquals("時刻は「07:00」のようにHH:mmで入力してください", ShadowToast.getTextOfLatestToast())
        assertFalse(store.configured)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun alwaysSurfacedIsRefusedBeforeTheFirstSaveAndAcceptedAfterIt() {
        val before = openSchedule()
        val refused = before.find("常時浮上") as Switch
        // Before any save the store reports always surfaced, so turning the switch off is refused
        // and it flips back on; saving a schedule later clears it.
        refused.performClick()
        assertTrue(refused.isChecked)
        assertTrue(store.alwaysSurfaced)
        assertEquals("常時浮上を解除するには、先に浮上時間を保存してください", ShadowToast.getTextOfLatestToast())
        before.onlyTodayAroundNow()
        before.click("保存")
        assertFalse(store.alwaysSurfaced)

        val after = openSchedule().find("常時浮上") as Switch
        assertFalse(after.isChecked)
        after.performClick()
        assertTrue(store.alwaysSurfaced)
        // While always surfaced no alarm is pending; turning it off sets one again.
        assertNull(alarm())
        after.performClick()
        assertFalse(store.alwaysSurfaced)
        assertTrue(alarm() != null)
    }

    @Test
    fun turningTheScreenKeepsUnsavedEntries() {
        val controller = Robolectric.buildActivity(ScheduleActivity::class.java).setup()
        controller.get().day(today, true, "09:15", "10:45")
        // Entries typed but not saved are still there after the landscape change.
        controller.configurationChange(Configuration(controller.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals("09:15", (controller.get().row(today).getChildAt(1) as EditText).text.toString())
    }
}
