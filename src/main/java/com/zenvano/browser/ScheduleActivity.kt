/*
 * Builds a settings screen with one row per weekday (check box, start field, end field), prefilled
 * from ScheduleStore, followed by switches for ad blocking, five-minute test mode and, when
 * ProductFeatures supports it, always surfaced. Saving parses every row with TimeEntry, passes the
 * week and the switches to ScheduleStore.save, and only on success updates AdBlocker, reconciles
 * the Scheduler and finishes. The always-surfaced switch is stored and reconciled as soon as it
 * changes, not on save.
 */
package com.zenvano.browser

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.time.DayOfWeek

// 曜日ごとの浮上時間と、広告ブロック・5分テスト・常時浮上を設定する画面。
class ScheduleActivity : SecureInternalActivity() {
    /**
     * Keeps a weekday's views so save can read the entries back.
     */
    private class DayRow(val day: DayOfWeek, val on: CheckBox, val start: EditText, val end: EditText)

    private val rows = mutableListOf<DayRow>()
    private lateinit var adBlock: Switch
    private lateinit var testMode: Switch

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val store = ScheduleStore(this)
        val root = Ui.vertical(this).apply { addView(Ui.title(this@ScheduleActivity, "浮上時間を設定")) }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(context, 16), 0, Ui.dp(context, 16), Ui.dp(context, 20))
        }
        body.addView(text("曜日ごとに浮上する時間を「HH:mm」で入力します。終了は開始より後で、24:00まで指定できます。"))
        // entries run Monday to Sunday; day.value is 1 for Monday, so value - 1 indexes the label
        // list, e.g. WEDNESDAY (3) gives 水.
        for (day in DayOfWeek.entries) {
            val window = store.window(day)
            val row = DayRow(
                day,
                CheckBox(this).apply { text = "${listOf("月", "火", "水", "木", "金", "土", "日")[day.value - 1]}曜日"; isChecked = window.enabled },
                time(window.startMinutes),
                time(window.endMinutes),
            )
            rows += row
            body.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                // The check box takes the spare width with weight 1; the row's child order (check
                // box, start, separator, end) is what the tests index into.
                addView(row.on, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(row.start)
                addView(text("〜"))
                addView(row.end)
            })
        }
        adBlock = switch("広告ブロック", store.adBlockEnabled).also(body::addView)
        testMode = switch("5分テストモード（5分ごとに浮上と潜航を繰り返します）", store.testModeEnabled).also(body::addView)
        if (ProductFeatures.supportsAlwaysSurface) body.addView(switch("常時浮上", store.alwaysSurfaced).apply {
            setOnCheckedChangeListener { view, on ->
                // Putting the switch back after a refusal calls this again with the stored value.
                if (on == store.alwaysSurfaced) return@setOnCheckedChangeListener
                // setAlwaysSurfaced can refuse, e.g. turning it off before any schedule has been
                // saved; on success the Scheduler reconciles at once.
                if (store.setAlwaysSurfaced(on)) {
                    Scheduler.reconcile(this@ScheduleActivity, "settings_always_surfaced")
                } else {
                    // Setting isChecked back fires the listener again with the stored value, and
                    // the guard above returns on it.
                    view.isChecked = !on
                    Ui.toast(this@ScheduleActivity, "常時浮上を解除するには、先に浮上時間を保存してください")
                }
            }
        })
        ProductFeatures.addSettings(this, body)
        body.addView(Ui.button(this, "保存") { save(store) })
        // Only the body scrolls, taking the height left under the fixed title.
        root.addView(ScrollView(this).apply { addView(body) }, Ui.weight())
        setContentView(root)
    }

    /** Nothing is stored unless every time parses and ScheduleValidation accepts the week. */
    private fun save(store: ScheduleStore) {
        // A return inside associate leaves save at the first unparsable time, so nothing is
        // stored; unchecked days still need valid times.
        val windows = rows.associate { row ->
            val start = TimeEntry.parse(row.start.text.toString())
            val end = TimeEntry.parse(row.end.text.toString())
            if (start == null || end == null) return Ui.toast(this, "時刻は「07:00」のようにHH:mmで入力してください")
            row.day to DayWindow(row.on.isChecked, start, end)
        }
        // false means ScheduleStore rejected the week, e.g. no enabled day or a start not before
        // its end.
        if (!store.save(windows, adBlock.isChecked, testMode.isChecked)) {
            return Ui.toast(this, "1日以上を有効にし、開始を終了より前にしてください（00:00〜24:00の終日は設定できません）")
        }
        // The live flag changes only after a successful save, so new page requests use the new
        // choice without a restart.
        AdBlocker.enabled = adBlock.isChecked
        Scheduler.reconcile(this, "settings_saved")
        finish()
    }

    private fun text(value: String) = TextView(this).apply {
        text = value
        textSize = 15f
        setTextColor(0xFF071D2B.toInt())
        setPadding(Ui.dp(context, 4), Ui.dp(context, 8), Ui.dp(context, 4), Ui.dp(context, 8))
    }

    private fun time(minutes: Int) = EditText(this).apply {
        // Prefills stored minutes as HH:mm, e.g. 450 becomes "07:30".
        setText(TimeEntry.format(minutes))
        inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME
        isSingleLine = true
        minEms = 3
    }

    private fun switch(label: String, checked: Boolean) = Switch(this).apply {
        text = label
        isChecked = checked
        setPadding(Ui.dp(context, 4), Ui.dp(context, 12), Ui.dp(context, 4), Ui.dp(context, 12))
    }
}
