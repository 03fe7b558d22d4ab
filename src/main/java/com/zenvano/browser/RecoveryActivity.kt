/*
 * Shows a minimal recovery screen unless productRecovery.create() returns true, in which case
 * onCreate stops before building any layout. An unconfigured schedule gets only a setup button.
 * Otherwise a diagnostic text is refreshed every second while the screen is resumed, and each pass
 * also calls reconcileIfNeeded. Buttons re-register the schedule, open timing settings, or show
 * detailed diagnostics. The refresh loop runs only when the diagnostic view exists; it stops in
 * onPause, and all callbacks are cleared in onDestroy.
 */
package com.zenvano.browser

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ScrollView
import android.widget.TextView

// スケジュールの再登録と診断表示だけを行う最小の復旧画面。
class RecoveryActivity : ProductActivity() {
    private val productRecovery by lazy { ProductRecovery(this) }
    private val handler = Handler(Looper.getMainLooper())
    private var diagnostic: TextView? = null
    /**
     * Reposts itself every 1,000 ms, so it must be removed when the screen pauses.
     */
    private val refresh = object :Runnable {
        override fun run() {
            Scheduler.reconcileIfNeeded(this@RecoveryActivity, "recovery_foreground")
            // Shows the current state first, then the record of the last switch, which may differ
            // from it.
            diagnostic?.text=LauncherDiagnostics.describeCurrent(this@RecoveryActivity) +
                "\n\n最後の切替処理の記録（現在の判定と別）\n" +
                LauncherDiagnostics.describe(this@RecoveryActivity)
            handler.postDelayed(this, 1_000L)
        }
    }

    override fun onResume() {
        super.onResume()
        productRecovery.resume()
        // diagnostic stays null on the early-return and setup screens, so no refresh is started
        // there.
        if (diagnostic!=null) handler.post(refresh)
    }

    override fun onPause() {
        productRecovery.pause()
        handler.removeCallbacks(refresh)
        super.onPause()
    }

    override fun onDestroy() {
        productRecovery.pause()
        // Passing null removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Disables the recents screenshot on API 33 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setRecentsScreenshotEnabled(false)
        if (productRecovery.create()) return

        val root=Ui.vertical(this); root.addView(Ui.title(this,"Schedule Recovery"))
        if (!ScheduleStore(this).configured) {
            root.addView(TextView(this).apply { setPadding(24,24,24,24); text="初回設定が必要です。曜日と利用時間を保存すると、浮上時間中だけブラウザのアイコンが表示されます。" })
            // Finishes after starting setup, so back does not return to this screen.
            root.addView(Ui.button(this,"初回スケジュールを設定") { startActivity(Intent(this,ScheduleActivity::class.java)); finish() })
            setContentView(root); return
        }

        root.addView(TextView(this).apply {
            setPadding(24,40,24,24)
            text = "既存のスケジュールからLauncher状態と次回アラームを再登録します。閲覧や設定変更はできません。"
        })
        diagnostic=TextView(this).apply { setPadding(24,8,24,24) }
        // The weight lets the scroll area take the remaining height above the buttons.
        root.addView(ScrollView(this).apply { addView(diagnostic) }, Ui.weight())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) root.addView(Ui.button(this,"時刻のずれを減らす設定") {
            Scheduler.openTimingSettings(this)
        })
        root.addView(Ui.button(this,"Re-register Schedule") {
            Scheduler.reconcile(this,"manual_recovery")
            // Recreating rebuilds the screen, and onResume restarts the refresh.
            recreate()
        })
        root.addView(Ui.button(this,"入口の詳しい診断") {
            val detail = TextView(this).apply {
                text = LauncherInspection.describe(this@RecoveryActivity)
                setTextIsSelectable(true)
                setPadding(24,24,24,24)
            }
            AlertDialog.Builder(this)
                .setTitle("入口の詳しい診断")
                .setView(ScrollView(this).apply { addView(detail) })
                .setPositiveButton("閉じる", null)
                .show()
        })
        root.addView(Ui.button(this,"Close") { finish() })
        setContentView(root)
    }
}
