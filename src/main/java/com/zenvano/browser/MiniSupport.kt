/*
 * Fills a home-screen layout with support content. When the schedule store reports no
 * configuration, it adds a notice and a button that opens ScheduleActivity. It then always adds
 * two link buttons whose URLs come from string resources. Each URL must pass validUrl, or its
 * button is disabled and labelled as not ready.
 */
package com.zenvano.browser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import java.net.URI

internal object MiniSupport {
    internal fun validUrl(url: String): Boolean = try {
        val uri = URI(url)
        uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null
    } catch (_: Throwable) { false }

    fun addLink(activity: Activity, body: LinearLayout, label: String, resource: Int) {
        // Trimming keeps stray whitespace in the resource from failing the URI parse.
        val url = activity.getString(resource).trim()
        val ready = validUrl(url)
        val button = Ui.button(activity, if (ready) label else "$label（準備中）") {
            // Repeats the disabled state as a guard, so an invalid URL is never launched even if
            // the button is enabled elsewhere.
            if (!ready) return@button
            try {
                // Throws when no activity can handle the intent; the catch turns that into a toast
                // instead of a crash.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
            } catch (_: Throwable) {
                Ui.toast(activity, "ページを開けませんでした。Chromeなどのブラウザーを確認してください")
            }
        }
        button.isEnabled = ready
        body.addView(button)
    }

    fun addHomeContent(activity: Activity, body: LinearLayout) {
        // A new store is created on every call, so the notice reflects the configuration state at
        // build time only.
        if (!ScheduleStore(activity).configured) {
            body.addView(TextView(activity).apply {
                text = "現在、Submarineは常時表示されています。浮上時間を設定すると、時間に合わせて浮上・潜航するようになります。"
                textSize = 14f
                setTextColor(0xff071d2b.toInt())
                setPadding(0, Ui.dp(activity, 16), 0, Ui.dp(activity, 8))
            })
            body.addView(Ui.button(activity, "浮上時間を設定") {
                activity.startActivity(Intent(activity, ScheduleActivity::class.java))
            })
        }
        addLink(activity, body, "Submarineについて", R.string.mini_about_url)
        addLink(activity, body, "不具合を報告", R.string.mini_report_url)
    }
}
